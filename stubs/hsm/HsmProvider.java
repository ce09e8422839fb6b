/*
 * Stand-in for the hardware security module (HSM) and its JCE providers FishermanJCE and SwxaJCE,
 * which can't be had here. It is no device: a caller creates it under either name and registers it,
 * Security.addProvider(new HsmProvider("FishermanJCE")), and it offers only what javasafeengine asks for,
 * handed on to the JDK's own providers:
 * - key slots: SecureRandom "RandomSM2PubKey<n>" or "RandomRSAPubKey<n>" (any name that starts with Random),
 *   given to KeyPairGenerator "SM2" or "RSA", or "SM2" initialized with keysize n << 16, picks slot n,
 *   whose key pair is the same for the whole JVM; otherwise a fresh pair. "TrueRandom" and "RND" are random bytes;
 * - SM2 is EC P-256: Signature SM3withSM2 is SHA256withECDSA, Cipher SM2 is ECIES (ECDH, SHA-256, AES) in a DER SEQUENCE;
 * - SM1 is AES-128: KeyGenerator SM1 gives 16-byte keys, Cipher SM1/ECB/PKCS5PADDING;
 * - Cipher RSA/1/PKCS1PADDING, RSA/2/PKCS1PADDING and RSA/ECB/PKCS1Padding are the JDK's RSA/ECB/PKCS1Padding;
 *   Signature SHA1withRSA, SHA256withRSA and CertificateFactory X.509 are the JDK's;
 * - KeyStore FMKS is the device's certificate store: certificates only, in memory for the whole JVM.
 */
package hsm;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;

public class HsmProvider extends Provider {
	private static final Hashtable mSlots = new Hashtable();
	private static final Hashtable mCerts = new Hashtable();

	public HsmProvider(String sName) {
		super(sName, "1.0", "stand-in for the HSM's JCE provider");
		// Real SM2 signing, as standardized, is not ECDSA: it uses its own prime curve and hashes
		// with SM3 over a value that includes the signer's identity. Signatures made or checked
		// through this stub therefore do not interoperate with a real SM2 implementation.
		add("Signature", "SM3withSM2", "SHA256withECDSA", "SunEC");
		add("Signature", "SHA1withRSA", "SHA1withRSA", "SunRsaSign");
		add("Signature", "SHA256withRSA", "SHA256withRSA", "SunRsaSign");
		add("CertificateFactory", "X.509", "X.509", "SUN");
		add("KeyStore", "FMKS", null, null);
		add("KeyPairGenerator", "SM2", "EC", "SunEC");
		add("KeyPairGenerator", "RSA", "RSA", "SunRsaSign");
		add("Cipher", "SM2", null, null);
		add("Cipher", "SM1/ECB/PKCS5PADDING", "AES/ECB/PKCS5Padding", null);
		add("Cipher", "RSA/1/PKCS1PADDING", "RSA/ECB/PKCS1Padding", null);
		add("Cipher", "RSA/2/PKCS1PADDING", "RSA/ECB/PKCS1Padding", null);
		add("Cipher", "RSA/ECB/PKCS1Padding", "RSA/ECB/PKCS1Padding", null);
		add("KeyGenerator", "SM1", null, null);
		add("SecureRandom", "TrueRandom", null, null);
		add("SecureRandom", "RND", null, null);
	}

	private void add(String sType, String sAlg, String sJdkAlg, String sJdkProvider) {
		putService(new HsmService(sType, sAlg, sJdkAlg, sJdkProvider));
	}

	public Service getService(String sType, String sAlg) {
		Service oService = super.getService(sType, sAlg);
		if (oService == null && "SecureRandom".equals(sType) && sAlg.startsWith("Random"))
			oService = new HsmService(sType, sAlg, null, null);
		return oService;
	}

	private class HsmService extends Service {
		private final String sJdkAlg;
		private final String sJdkProvider;

		HsmService(String sType, String sAlg, String sJdkAlg, String sJdkProvider) {
			super(HsmProvider.this, sType, sAlg, HsmProvider.class.getName(), null, null);
			this.sJdkAlg = sJdkAlg;
			this.sJdkProvider = sJdkProvider;
		}

		public Object newInstance(Object oParam) throws NoSuchAlgorithmException {
			String sType = getType();
			if (sType.equals("KeyStore"))
				return new DeviceStore();
			if (sType.equals("Cipher"))
				return sJdkAlg == null ? new Sm2Cipher() : new JdkCipher(sJdkAlg);
			if (sType.equals("KeyPairGenerator"))
				return new SlotKeyPairGenerator(getAlgorithm(), sJdkAlg, sJdkProvider);
			if (sType.equals("KeyGenerator"))
				return new Sm1KeyGenerator();
			if (sType.equals("SecureRandom"))
				return new DeviceRandom();
			return Security.getProvider(sJdkProvider).getService(sType, sJdkAlg).newInstance(oParam);
		}
	}

	private static class DeviceRandom extends SecureRandomSpi {
		private final SecureRandom oRandom = new SecureRandom();

		protected void engineSetSeed(byte[] bSeed) {
			oRandom.setSeed(bSeed);
		}

		protected void engineNextBytes(byte[] bBytes) {
			oRandom.nextBytes(bBytes);
		}

		protected byte[] engineGenerateSeed(int iLen) {
			return oRandom.generateSeed(iLen);
		}
	}

	private static class DeviceStore extends KeyStoreSpi {
		public void engineLoad(InputStream oIn, char[] aPin) {
		}

		public void engineStore(OutputStream oOut, char[] aPin) {
		}

		public void engineSetCertificateEntry(String sAlias, Certificate oCert) {
			mCerts.put(sAlias, oCert);
		}

		public Certificate engineGetCertificate(String sAlias) {
			return (Certificate) mCerts.get(sAlias);
		}

		public boolean engineIsCertificateEntry(String sAlias) {
			return mCerts.containsKey(sAlias);
		}

		public boolean engineContainsAlias(String sAlias) {
			return mCerts.containsKey(sAlias);
		}

		public Enumeration engineAliases() {
			return mCerts.keys();
		}

		public int engineSize() {
			return mCerts.size();
		}

		public void engineDeleteEntry(String sAlias) {
			mCerts.remove(sAlias);
		}

		public String engineGetCertificateAlias(Certificate oCert) {
			for (Enumeration eNum = mCerts.keys(); eNum.hasMoreElements();) {
				String sAlias = (String) eNum.nextElement();
				if (mCerts.get(sAlias).equals(oCert))
					return sAlias;
			}
			return null;
		}

		public boolean engineIsKeyEntry(String sAlias) {
			return false;
		}

		public Key engineGetKey(String sAlias, char[] aPin) {
			return null;
		}

		public Certificate[] engineGetCertificateChain(String sAlias) {
			return null;
		}

		public Date engineGetCreationDate(String sAlias) {
			return null;
		}

		public void engineSetKeyEntry(String sAlias, Key oKey, char[] aPin, Certificate[] aChain) throws KeyStoreException {
			throw new KeyStoreException("the device's store holds certificates only");
		}

		public void engineSetKeyEntry(String sAlias, byte[] bKey, Certificate[] aChain) throws KeyStoreException {
			throw new KeyStoreException("the device's store holds certificates only");
		}
	}

	private static class SlotKeyPairGenerator extends KeyPairGeneratorSpi {
		private final String sAlg;
		private final String sJdkAlg;
		private final String sJdkProvider;
		private String sSlot;
		private int iSize;

		SlotKeyPairGenerator(String sAlg, String sJdkAlg, String sJdkProvider) {
			this.sAlg = sAlg;
			this.sJdkAlg = sJdkAlg;
			this.sJdkProvider = sJdkProvider;
			iSize = sAlg.equals("SM2") ? 256 : 2048;
		}

		public void initialize(int iKeySize, SecureRandom oRandom) {
			sSlot = null;
			if (oRandom != null && oRandom.getAlgorithm().startsWith("Random"))
				sSlot = oRandom.getAlgorithm();
			else if (sAlg.equals("SM2") && iKeySize != 256)
				sSlot = "RandomSM2PubKey" + (iKeySize >> 16);
			if (!sAlg.equals("SM2"))
				iSize = iKeySize;
		}

		public KeyPair generateKeyPair() {
			if (sSlot == null)
				return generate();
			synchronized (mSlots) {
				KeyPair oPair = (KeyPair) mSlots.get(sAlg + ":" + sSlot);
				if (oPair == null) {
					oPair = generate();
					mSlots.put(sAlg + ":" + sSlot, oPair);
				}
				return oPair;
			}
		}

		private KeyPair generate() {
			try {
				KeyPairGenerator oGen = KeyPairGenerator.getInstance(sJdkAlg, sJdkProvider);
				oGen.initialize(iSize);
				return oGen.generateKeyPair();
			} catch (Exception e) {
				throw new ProviderException(e);
			}
		}
	}

	private static class Sm1KeyGenerator extends KeyGeneratorSpi {
		private SecureRandom oRandom = new SecureRandom();

		protected void engineInit(SecureRandom oRandom) {
			if (oRandom != null)
				this.oRandom = oRandom;
		}

		protected void engineInit(AlgorithmParameterSpec oParams, SecureRandom oRandom) {
			engineInit(oRandom);
		}

		// an SM1 key is 16 bytes, whatever size is asked for
		protected void engineInit(int iKeySize, SecureRandom oRandom) {
			engineInit(oRandom);
		}

		protected SecretKey engineGenerateKey() {
			byte[] bKey = new byte[16];
			oRandom.nextBytes(bKey);
			return new SecretKeySpec(bKey, "SM1");
		}
	}

	private static class JdkCipher extends CipherSpi {
		private final Cipher oCipher;

		JdkCipher(String sJdkAlg) {
			try {
				oCipher = Cipher.getInstance(sJdkAlg, "SunJCE");
			} catch (Exception e) {
				throw new ProviderException(e);
			}
		}

		protected void engineInit(int iMode, Key oKey, SecureRandom oRandom) throws InvalidKeyException {
			if (oKey instanceof SecretKey)
				oKey = new SecretKeySpec(oKey.getEncoded(), "AES");
			oCipher.init(iMode, oKey, oRandom);
		}

		protected void engineInit(int iMode, Key oKey, AlgorithmParameterSpec oParams, SecureRandom oRandom) throws InvalidKeyException {
			engineInit(iMode, oKey, oRandom);
		}

		protected void engineInit(int iMode, Key oKey, AlgorithmParameters oParams, SecureRandom oRandom) throws InvalidKeyException {
			engineInit(iMode, oKey, oRandom);
		}

		protected byte[] engineUpdate(byte[] bIn, int iOff, int iLen) {
			return oCipher.update(bIn, iOff, iLen);
		}

		protected int engineUpdate(byte[] bIn, int iOff, int iLen, byte[] bOut, int iOutOff) throws ShortBufferException {
			return oCipher.update(bIn, iOff, iLen, bOut, iOutOff);
		}

		protected byte[] engineDoFinal(byte[] bIn, int iOff, int iLen) throws IllegalBlockSizeException, BadPaddingException {
			return oCipher.doFinal(bIn, iOff, iLen);
		}

		protected int engineDoFinal(byte[] bIn, int iOff, int iLen, byte[] bOut, int iOutOff)
				throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
			return oCipher.doFinal(bIn, iOff, iLen, bOut, iOutOff);
		}

		protected int engineGetOutputSize(int iLen) {
			return oCipher.getOutputSize(iLen);
		}

		protected int engineGetBlockSize() {
			return oCipher.getBlockSize();
		}

		protected byte[] engineGetIV() {
			return oCipher.getIV();
		}

		protected AlgorithmParameters engineGetParameters() {
			return oCipher.getParameters();
		}

		protected void engineSetMode(String sMode) {
		}

		protected void engineSetPadding(String sPadding) {
		}
	}

	// ECIES, as a DER SEQUENCE of two OCTET STRINGs: the ephemeral public key's X.509 encoding, then AES under SHA-256 of the ECDH secret
	private static class Sm2Cipher extends JdkCipher {
		private int iMode;
		private Key oKey;

		Sm2Cipher() {
			super("AES/ECB/PKCS5Padding");
		}

		protected void engineInit(int iMode, Key oKey, SecureRandom oRandom) {
			this.iMode = iMode;
			this.oKey = oKey;
		}

		/**
		 * Standard SM2 encryption sends an elliptic-curve point, an SM3 hash and data masked by an
		 * SM3-based key derivation function, not this ECDH, SHA-256 and AES scheme. Ciphertext
		 * made here decrypts only with this stub, and ciphertext from a real SM2 implementation
		 * does not decrypt here.
		 */
		protected byte[] engineDoFinal(byte[] bIn, int iOff, int iLen) {
			try {
				if (iMode == Cipher.ENCRYPT_MODE) {
					KeyPairGenerator oGen = KeyPairGenerator.getInstance("EC", "SunEC");
					oGen.initialize(((ECPublicKey) oKey).getParams());
					KeyPair oEphemeral = oGen.generateKeyPair();
					super.engineInit(iMode, sharedKey(oEphemeral.getPrivate(), (PublicKey) oKey), null);
					return new DERSequence(new ASN1Encodable[] { new DEROctetString(oEphemeral.getPublic().getEncoded()),
							new DEROctetString(super.engineDoFinal(bIn, iOff, iLen)) }).getEncoded();
				}
				ASN1Sequence oSeq = ASN1Sequence.getInstance(ASN1Object.fromByteArray(Arrays.copyOfRange(bIn, iOff, iOff + iLen)));
				byte[] bEphemeral = ASN1OctetString.getInstance(oSeq.getObjectAt(0)).getOctets();
				byte[] bData = ASN1OctetString.getInstance(oSeq.getObjectAt(1)).getOctets();
				PublicKey oEphemeral = KeyFactory.getInstance("EC", "SunEC").generatePublic(new X509EncodedKeySpec(bEphemeral));
				super.engineInit(iMode, sharedKey((PrivateKey) oKey, oEphemeral), null);
				return super.engineDoFinal(bData, 0, bData.length);
			} catch (Exception e) {
				throw new ProviderException(e);
			}
		}

		private static SecretKey sharedKey(PrivateKey oPrivate, PublicKey oPublic) throws Exception {
			KeyAgreement oAgreement = KeyAgreement.getInstance("ECDH", "SunEC");
			oAgreement.init(oPrivate);
			oAgreement.doPhase(oPublic, true);
			byte[] bKey = MessageDigest.getInstance("SHA-256").digest(oAgreement.generateSecret());
			return new SecretKeySpec(bKey, 0, 16, "AES");
		}
	}
}
