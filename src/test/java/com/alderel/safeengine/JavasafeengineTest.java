/*
 * Tests javasafeengine's software-key calls through the JDK's own providers. Covered are Base64,
 * key stores, signing and verifying data and files, certificate details, days left, digests,
 * random bytes, symmetric and RSA ciphers, and digital envelopes. Each test uses the TestCerts
 * user certificate and key. It checks a good round trip, and the null or false result expected
 * when a key, provider or algorithm is wrong.
 */
package com.alderel.safeengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.TimeZone;

import javax.crypto.Cipher;

import org.junit.Test;

public class JavasafeengineTest {
	private final javasafeengine jse = javasafeengine.getInstance();
	private final byte[] bData = "The data to protect, 0123456789".getBytes();
	/**
	 * A new certificate for each test instance, valid from a day ago to 30 days ahead, over the
	 * shared user key pair.
	 */
	private final X509Certificate oUser = TestCerts.user(-1, 30);
	private final PrivateKey oUserKey = TestCerts.USER_KEYS.getPrivate();

	@Test
	public void base64EncodesInLinesOf76AndDecodesBack() {
		// 100 bytes give 136 Base64 characters, more than one 76-character line, so the first
		// newline must sit at index 76.
		byte[] bLong = new byte[100];
		String sText = jse.base64Encode(bLong);
		assertEquals(76, sText.indexOf('\n'));
		assertArrayEquals(bLong, jse.base64Decode(sText));
	}

	@Test
	public void keystoresHoldKeysAndCertificates() throws Exception {
		File oFile = File.createTempFile("store", ".p12");
		// setKeyEntry needs a loaded store, so the store returned here must already be
		// initialized. It is then filled, saved to a temp file and opened again by path.
		KeyStore oStore = jse.getKeyStore("PKCS12", null, "NONE", "1234");
		oStore.setKeyEntry("user", oUserKey, "1234".toCharArray(), new Certificate[] { oUser, TestCerts.CA });
		try (FileOutputStream oOut = new FileOutputStream(oFile)) {
			oStore.store(oOut, "1234".toCharArray());
		}
		// Reading back from the file checks that the entry survived storing: one alias, and the
		// same certificate, private key and public key.
		oStore = jse.getKeyStore("PKCS12", null, oFile.getPath(), "1234");
		assertEquals(Collections.singletonList("user"), Collections.list(jse.getAliasEnum(oStore)));
		assertEquals(oUser, jse.getCertFromStore(oStore, "user", "1234"));
		assertEquals(oUserKey, jse.getPrivateKeyFromStore(oStore, "user", "1234"));
		assertEquals(oUser.getPublicKey(), jse.getPublicKeyFromStore(oStore, "user"));
		// A wrong key password is expected to give null rather than throw.
		assertNull(jse.getPrivateKeyFromStore(oStore, "user", "wrong"));

		// A JKS store from SUN with no file holds only a certificate entry, and getCertFromStore
		// must still find it without any key.
		KeyStore oJks = jse.getKeyStore("JKS", "SUN", null, "1234");
		oJks.setCertificateEntry("ca", TestCerts.CA);
		assertEquals(TestCerts.CA, jse.getCertFromStore(oJks, "ca", "1234"));
	}

	@Test
	public void signThenVerify() throws Exception {
		byte[] bSign = jse.sign(bData, oUserKey, "SHA1withRSA", "SunRsaSign");
		assertTrue(jse.verifySign(bData, bSign, "SHA1withRSA", oUser, "SunRsaSign"));
		assertTrue(jse.verifySign(bData, bSign, "SHA1withRSA", oUser.getEncoded(), "SunRsaSign"));
		assertFalse(jse.verifySign("other data".getBytes(), bSign, "SHA1withRSA", oUser, "SunRsaSign"));
		// The CA's public key must reject the user's signature.
		assertFalse(jse.verifySign(bData, bSign, "SHA1withRSA", TestCerts.CA, "SunRsaSign"));
		// An unknown provider name is expected to make sign return null.
		assertNull(jse.sign(bData, oUserKey, "SHA1withRSA", "NoSuchProvider"));

		KeyStore oStore = jse.getKeyStore("PKCS12", null, null, "1234");
		oStore.setKeyEntry("user", oUserKey, "1234".toCharArray(), new Certificate[] { oUser });
		// This form takes the private key from the store by alias and password.
		bSign = jse.sign(bData, oStore, "user", "1234", "SHA256withRSA", "SunRsaSign");
		assertTrue(jse.verifySign(bData, bSign, "SHA256withRSA", oUser, "SunRsaSign"));
	}

	@Test
	public void verifyAFilesSignature() throws Exception {
		File oFile = File.createTempFile("signed", ".txt");
		Files.write(oFile.toPath(), bData);
		byte[] bSign = jse.sign(bData, oUserKey, "SHA1withRSA", "SunRsaSign");
		// Given a path, verifySign is expected to check the signature over the file's bytes, which
		// are bData here.
		assertTrue(jse.verifySign(oFile.getPath(), bSign, "SHA1withRSA", oUser, "SunRsaSign"));
		assertFalse(jse.verifySign(oFile.getPath(), bSign, "SHA1withRSA", TestCerts.CA, "SunRsaSign"));
	}

	@Test
	public void certificateDetails() throws Exception {
		byte[] bCert = oUser.getEncoded();
		// Expected values for detail items 1 to 21, where index i holds item i + 1. The null
		// entries, items 11, 12 and 20, are two dates and a key, checked separately below.
		String[] aExpected = { "3", oUser.getSerialNumber().toString(16), "1.2.840.113549.1.1.5", "CN", "Alderel", "", "", "Alderel Test CA", "", "",
				null, null, "CN", "Alderel", "Security", "Beijing", "Test User", "Beijing", "user@alderel.com", null, "" };
		for (int i = 0; i < aExpected.length; i++)
			if (aExpected[i] != null)
				assertEquals("item " + (i + 1), aExpected[i], jse.getCertDetail(i + 1, bCert));
		// Dates are expected as yyyyMMddHHmmss digits in GMT, followed by the literal text
		// GMT+00:00.
		SimpleDateFormat oFormat = new SimpleDateFormat("yyyyMMddHHmmss'GMT+00:00'");
		oFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		assertEquals(oFormat.format(oUser.getNotBefore()), jse.getCertDetail(11, bCert));
		assertEquals(oFormat.format(oUser.getNotAfter()), jse.getCertDetail(12, bCert));
		// Item 20 is Base64 of a byte string that must match the tail of the encoded public key
		// info. It must also be longer than 128 bytes, the size of a 1024-bit modulus alone.
		byte[] bKey = Base64.getDecoder().decode(jse.getCertDetail(20, bCert));
		byte[] bKeyInfo = oUser.getPublicKey().getEncoded();
		assertArrayEquals(Arrays.copyOfRange(bKeyInfo, bKeyInfo.length - bKey.length, bKeyInfo.length), bKey);
		assertTrue(bKey.length > 128);
	}

	@Test
	public void digestAndRandom() throws Exception {
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(bData), jse.digest(bData, "SHA-256", "SUN"));
		// Unknown digest or provider names are expected to give null.
		assertNull(jse.digest(bData, "NoSuchDigest", "SUN"));
		assertEquals(16, jse.random(16, "SHA1PRNG", "SUN").length);
		assertNull(jse.random(16, "SHA1PRNG", "NoSuchProvider"));
	}

	@Test
	public void symmetricCipherOnBytes() {
		byte[] bKey = jse.random(16, "SHA1PRNG", "SUN");
		byte[] bCipher = jse.encrypt(bData, bKey, "AES", "SunJCE");
		assertArrayEquals(bData, jse.decrypt(bCipher, bKey, "AES", "SunJCE"));
		// Decrypting with a different random key is expected to give null. So is encrypting with a
		// 5-byte key, a length AES does not accept.
		assertNull(jse.decrypt(bCipher, jse.random(16, "SHA1PRNG", "SUN"), "AES", "SunJCE"));
		assertNull(jse.encrypt(bData, new byte[5], "AES", "SunJCE"));
	}

	@Test
	public void symmetricCipherOnFiles() throws Exception {
		File oPlain = File.createTempFile("plain", ".txt");
		File oCipher = File.createTempFile("cipher", ".bin");
		File oBack = File.createTempFile("back", ".txt");
		Files.write(oPlain.toPath(), bData);
		// 24 random bytes serve as the DESede key. The files are processed by path, and the third
		// file must equal the plaintext.
		byte[] bKey = jse.random(24, "SHA1PRNG", "SUN");
		jse.encrypt(oPlain.getPath(), oCipher.getPath(), bKey, "DESede", "SunJCE");
		jse.decrypt(oCipher.getPath(), oBack.getPath(), bKey, "DESede", "SunJCE");
		assertArrayEquals(bData, Files.readAllBytes(oBack.toPath()));
	}

	@Test
	public void validDays() throws Exception {
		int iDays = jse.getValidDays(oUser);
		// The certificate ends 30 days after it was made, so the count may be 29 or 30 depending
		// on rounding and timing.
		assertTrue(iDays == 29 || iDays == 30);
		assertEquals(iDays, jse.getValidDays(oUser.getEncoded()));
		// An expired certificate is expected to give 0, and one not valid until tomorrow -1.
		assertEquals(0, jse.getValidDays(TestCerts.user(-10, -1)));
		assertEquals(-1, jse.getValidDays(TestCerts.user(1, 10)));
	}

	@Test
	public void rsaEncryptWithPublicKeyDecryptWithPrivateKey() {
		byte[] bCipher = jse.encryptByPublicKey(oUser.getPublicKey(), bData, "RSA/ECB/PKCS1Padding", "SunJCE");
		assertArrayEquals(bData, jse.decryptByPrivateKey(oUserKey, bCipher, "RSA/ECB/PKCS1Padding", "SunJCE"));
		// The CA's private key must fail to decrypt what the user's public key encrypted.
		assertNull(jse.decryptByPrivateKey(TestCerts.CA_KEYS.getPrivate(), bCipher, "RSA/ECB/PKCS1Padding", "SunJCE"));
	}

	@Test
	public void envelopesSealAndOpen() {
		String sAlg = "RSA/ECB/PKCS1Padding";
		// A PKCS12 store with no provider and no file, loaded so that the user's key entry can be
		// added.
		KeyStore oStore = jse.getKeyStore("PKCS12", null, null, "1234");
		try {
			oStore.setKeyEntry("user", oUserKey, "1234".toCharArray(), new Certificate[] { oUser });
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		byte[] bSealed = jse.envelope(Cipher.ENCRYPT_MODE, bData, oStore, "user", "1234", sAlg, "SUN", "SunJCE");
		assertArrayEquals(bData, jse.envelope(Cipher.DECRYPT_MODE, bSealed, oStore, "user", "1234", sAlg, "SUN", "SunJCE"));

		bSealed = jse.envelope(Cipher.ENCRYPT_MODE, bData, oUser, oUserKey, sAlg, "SUN", "SunJCE");
		// With a 1024-bit RSA key the sealed size is 128 bytes of wrapped key, 12 of IV, the 31
		// data bytes and a 16-byte tag: 187 in all.
		assertEquals(128 + 12 + bData.length + 16, bSealed.length);
		assertArrayEquals(bData, jse.envelope(Cipher.DECRYPT_MODE, bSealed, oUser, oUserKey, sAlg, "SUN", "SunJCE"));
		bSealed = jse.envelope(Cipher.ENCRYPT_MODE, new byte[32], oUser, oUserKey, sAlg, "SUN", "SunJCE");
		// For 32 zero bytes, bytes 128 to 143 and 144 to 159 of the output must differ, so equal
		// plaintext blocks do not show as equal output.
		assertFalse(Arrays.equals(Arrays.copyOfRange(bSealed, 128, 144), Arrays.copyOfRange(bSealed, 144, 160)));

		// The nine-argument form also names the random source and the content cipher, and every
		// listed cipher name must round-trip.
		for (String sEnc : new String[] { "Sdbi", "DES", "TripleDES", "DESede" }) {
			bSealed = jse.envelope(Cipher.ENCRYPT_MODE, bData, oUser, oUserKey, sAlg, "SUN", "SunJCE", "SHA1PRNG", sEnc);
			assertArrayEquals(sEnc, bData, jse.envelope(Cipher.DECRYPT_MODE, bSealed, oUser, oUserKey, sAlg, "SUN", "SunJCE", "SHA1PRNG", sEnc));
		}
	}

}
