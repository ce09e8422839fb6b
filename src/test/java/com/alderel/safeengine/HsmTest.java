/*
 * Exercises the engine's SM2, SM1 and RSA calls through two HSM providers, registered once per
 * class. Keys are picked either by slot number or by the name of a provider SecureRandom that
 * selects a slot's key pair. Tests sign, verify, encrypt and seal with slot keys, and check that a
 * wrong slot, alias or provider fails. Some tests build certificates around slot public keys so
 * that certificate-based verification can be checked.
 */
package com.alderel.safeengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.BeforeClass;
import org.junit.Test;

import hsm.HsmProvider;

public class HsmTest {
	private final javasafeengine jse = javasafeengine.getInstance();
	private final byte[] bData = "The data to protect, 0123456789".getBytes();

	@BeforeClass
	public static void registerTheHsm() {
		// Only the first name is checked because both providers are added together here, which
		// keeps a second class load in the same JVM from adding them twice.
		if (Security.getProvider("FishermanJCE") == null) {
			Security.addProvider(new HsmProvider("FishermanJCE"));
			Security.addProvider(new HsmProvider("SwxaJCE"));
		}
	}

	/**
	 * Returns the key pair of the slot that sSlot names, for example RandomSM2PubKey3 for slot 3.
	 * RSA uses 1024 bits and any other algorithm 256.
	 */
	private static KeyPair slot(String sAlg, String sSlot) throws Exception {
		KeyPairGenerator oGen = KeyPairGenerator.getInstance(sAlg, "FishermanJCE");
		oGen.initialize(sAlg.equals("RSA") ? 1024 : 256, SecureRandom.getInstance(sSlot, "FishermanJCE"));
		return oGen.generateKeyPair();
	}

	@Test
	public void sm2SignAndVerifyWithAKeySlot() {
		byte[] bSign = jse.signSM2("SM3withSM2", "FishermanJCE", bData, 1);
		assertTrue(jse.verifySignSM2("SM3withSM2", "FishermanJCE", 1, bData, bSign));
		// A slot 1 signature must not verify with slot 2's key.
		assertFalse(jse.verifySignSM2("SM3withSM2", "FishermanJCE", 2, bData, bSign));
	}

	@Test
	public void sm2VerifyWithACertificateOfTheSlotsKey() throws Exception {
		KeyPair oSlot = slot("SM2", "RandomSM2PubKey3");
		X509Certificate oCert = TestCerts.cert("CN=SM2 slot 3", oSlot.getPublic(), "CN=SM2 slot 3", oSlot.getPrivate(), -1, 30);
		// Parsing through the HSM provider must give back a certificate equal to the one built.
		assertEquals(oCert, jse.getCertFromBufferSM2(oCert.getEncoded(), "FishermanJCE"));
		byte[] bSign = jse.signSM2("SM3withSM2", "FishermanJCE", bData, 3);
		// The FMKS store is loaded empty with password 1234 and given slot 3's certificate under
		// alias slot3. These are the names the verifySignKSSM2 calls pass; an unknown alias or the
		// other provider must give false.
		KeyStore oStore = KeyStore.getInstance("FMKS");
		oStore.load(null, "1234".toCharArray());
		oStore.setCertificateEntry("slot3", oCert);
		assertTrue(jse.verifySignKSSM2("SM3withSM2", "FishermanJCE", bData, bSign, "1234", "slot3"));
		assertFalse(jse.verifySignKSSM2("SM3withSM2", "SwxaJCE", bData, bSign, "1234", "slot3"));
		assertFalse(jse.verifySignKSSM2("SM3withSM2", "FishermanJCE", bData, bSign, "1234", "no such alias"));
		String sCert = Base64.getEncoder().encodeToString(oCert.getEncoded());
		// The certificate goes in as one-line Base64 text.
		assertTrue(jse.verifySignSM2ByCert("SM3withSM2", "FishermanJCE", sCert, bData, bSign));
		assertFalse(jse.verifySignSM2ByCert("SM3withSM2", "FishermanJCE", sCert, "other data".getBytes(), bSign));
	}

	@Test
	public void sm2EncryptAndDecryptWithAKeySlot() {
		byte[] bCipher = jse.encryptByPublicKeySM2(bData, "FishermanJCE", 4);
		assertArrayEquals(bData, javasafeengine.decryptByPrivateKeySM2(bCipher, 4, "FishermanJCE", "SM2"));
		// Slot 5's key must not open data encrypted for slot 4, so null is expected.
		assertNull(javasafeengine.decryptByPrivateKeySM2(bCipher, 5, "FishermanJCE", "SM2"));
	}

	@Test
	public void sm2EnvelopeOpensWithTheKeySealedInIt() throws Exception {
		KeyStore oStore = KeyStore.getInstance("FMKS");
		oStore.load(null, "1234".toCharArray());
		oStore.setCertificateEntry("user", TestCerts.user(-1, 30));
		// Two content sizes are sealed and opened: the 31-byte text and 200 zero bytes.
		for (byte[] bContent : new byte[][] { bData, new byte[200] }) {
			byte[] bSealed = jse.envelopeSM2_P7(Cipher.ENCRYPT_MODE, bContent, oStore, "FishermanJCE", "FishermanJCE", "1234", 7);
			assertArrayEquals(bContent, jse.envelopeSM2_P7(Cipher.DECRYPT_MODE, bSealed, oStore, "FishermanJCE", "FishermanJCE", "1234", 7));
		}
	}

	@Test
	public void signWithAnRsaKeyHeldInTheHsm() throws Exception {
		// Here the signing key is named by its slot's random name. The CA-signed certificate for
		// that slot's public key lets SunRsaSign check the HSM signature.
		byte[] bSign = jse.sign(bData, "RandomRSAPubKey1", "SHA1withRSA", "FishermanJCE");
		X509Certificate oCert = TestCerts.cert("CN=RSA slot 1", slot("RSA", "RandomRSAPubKey1").getPublic(), TestCerts.CA_DN, TestCerts.CA_KEYS.getPrivate(), -1, 30);
		assertTrue(jse.verifySign(bData, bSign, "SHA1withRSA", oCert, "SunRsaSign"));
	}

	@Test
	public void sm1Encrypt() {
		// 31 input bytes padded to whole blocks give 32 bytes of ciphertext.
		assertEquals(32, jse.symetryEncryptBySM2(bData, "SM1", "SM1/ECB/PKCS5PADDING", "FishermanJCE").length);
	}

	@Test
	public void verifyAnSm2Certificate() throws Exception {
		KeyPair oCA = slot("SM2", "RandomSM2PubKey6");
		X509Certificate oCACert = TestCerts.cert("CN=SM2 CA", oCA.getPublic(), "CN=SM2 CA", oCA.getPrivate(), -1, 30);
		// Only the user certificate's signature comes from the slot 6 CA key; the user key itself
		// is a plain EC key from the default generator.
		X509Certificate oUser = TestCerts.cert("CN=SM2 user", TestCerts.keyPair("EC").getPublic(), "CN=SM2 CA", oCA.getPrivate(), -1, 30);
		TestCerts.trust(TestCerts.chains(oCACert));
		try {
			// With only the SM2 CA in the local list, its user verifies as 1. The RSA test user,
			// whose issuer is not listed, gives -1.
			assertEquals(1, jse.verifyCertSM2(oUser, TestCerts.chain(oCACert), 0, "FishermanJCE"));
			assertEquals(-1, jse.verifyCertSM2(TestCerts.user(-1, 30), TestCerts.chain(TestCerts.CA), 0, "FishermanJCE"));
		} finally {
			TestCerts.trust(null);
		}
	}

	@Test
	public void rsaAndEnvelopesThroughEitherHsmProvider() {
		X509Certificate oUser = TestCerts.user(-1, 30);
		PrivateKey oKey = TestCerts.USER_KEYS.getPrivate();
		// These two calls take no algorithm or provider and must still round-trip.
		byte[] bCipher = jse.externalPublicKeyEnc(oUser.getPublicKey(), bData);
		assertArrayEquals(bData, jse.externalPrivateKeyDec(oKey, bCipher));
		// Each provider must both encrypt and decrypt, and seal and open, with the RSA test key
		// pair. The provider name is the assertion message, so a failure shows which one.
		for (String sProvider : new String[] { "FishermanJCE", "SwxaJCE" }) {
			bCipher = jse.encryptByPublicKey(oUser.getPublicKey(), bData, "RSA", sProvider);
			assertArrayEquals(sProvider, bData, jse.decryptByPrivateKey(oKey, bCipher, "RSA", sProvider));
			byte[] bSealed = jse.envelope(Cipher.ENCRYPT_MODE, bData, oUser, oKey, "RSA", sProvider, sProvider);
			assertArrayEquals(sProvider, bData, jse.envelope(Cipher.DECRYPT_MODE, bSealed, oUser, oKey, "RSA", sProvider, sProvider));
		}
	}
}
