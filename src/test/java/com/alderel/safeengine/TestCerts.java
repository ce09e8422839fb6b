/*
 * Builds test key material in memory with Bouncy Castle generators. A CA key pair and a user key
 * pair are made when the class loads, along with a self-signed CA certificate. From these it
 * issues user and other certificates with optional extensions, PKCS7 chains, signed local chain
 * lists and CRLs. trust writes the chain list and the CA certificate as files next to the compiled
 * classes, and given null it removes them.
 */
package com.alderel.safeengine;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * Keys, certificates, chains and CRLs made at run time, for the tests and the example.
 */
public class TestCerts {
	/**
	 * Starts at the class's load time in milliseconds and rises by one for each certificate made,
	 * so serials never repeat within a run.
	 */
	private static long lSerial = System.currentTimeMillis();
	public static final String CA_DN = "CN=Alderel Test CA,O=Alderel,C=CN";
	public static final String USER_DN = "EMAILADDRESS=user@alderel.com,CN=Test User,OU=Security,O=Alderel,L=Beijing,ST=Beijing,C=CN";
	/**
	 * Static fields initialize top to bottom, so CA_KEYS must come before the CA certificate built
	 * from it.
	 */
	public static final KeyPair CA_KEYS = keyPair("RSA");
	public static final KeyPair USER_KEYS = keyPair("RSA");
	public static final X509Certificate CA = cert(CA_DN, CA_KEYS.getPublic(), CA_DN, CA_KEYS.getPrivate(), -1, 365);

	public static KeyPair keyPair(String sAlg) {
		try {
			KeyPairGenerator oGen = KeyPairGenerator.getInstance(sAlg);
			// RSA keys are 1024 bits; any other algorithm, such as EC, gets 256.
			oGen.initialize(sAlg.equals("RSA") ? 1024 : 256);
			return oGen.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The test user's certificate from the test CA, valid from iFromDays to iToDays from now, with extensions as OID, value pairs. */
	public static X509Certificate user(int iFromDays, int iToDays, Object... aExts) {
		return cert(USER_DN, USER_KEYS.getPublic(), CA_DN, CA_KEYS.getPrivate(), iFromDays, iToDays, aExts);
	}

	public static X509Certificate cert(String sSubject, PublicKey oPublic, String sIssuer, PrivateKey oIssuerKey, int iFromDays, int iToDays, Object... aExts) {
		X509V3CertificateGenerator oGen = new X509V3CertificateGenerator();
		oGen.setSerialNumber(BigInteger.valueOf(lSerial++));
		oGen.setSubjectDN(new X500Principal(sSubject));
		oGen.setIssuerDN(new X500Principal(sIssuer));
		oGen.setNotBefore(days(iFromDays));
		oGen.setNotAfter(days(iToDays));
		oGen.setPublicKey(oPublic);
		// The signature algorithm follows the issuer key's algorithm: SHA1withRSA for RSA, and
		// SHA256withECDSA for anything else.
		oGen.setSignatureAlgorithm(oIssuerKey.getAlgorithm().equals("RSA") ? "SHA1withRSA" : "SHA256withECDSA");
		// Extensions come as flat OID and value pairs, all non-critical; an odd count fails when
		// it reaches the missing value.
		for (int i = 0; i < aExts.length; i += 2)
			oGen.addExtension((String) aExts[i], false, (DEREncodable) aExts[i + 1]);
		try {
			return (X509Certificate) javasafeengine.getInstance().getCertFromBuffer(oGen.generate(oIssuerKey).getEncoded());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static byte[] chain(X509Certificate... aCerts) throws Exception {
		// Encodes the given certificates, in the order given, as a PKCS7 certificate path.
		return CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(aCerts)).getEncoded("PKCS7");
	}

	/** The local chain list: a chain of each certificate, signed by the key of CA.der, the test CA. */
	public static Properties chains(X509Certificate... aCAs) throws Exception {
		javasafeengine jse = javasafeengine.getInstance();
		Properties prop = new Properties();
		// CertChainNum holds the count. Each index i gets CertChain i, the chain in one-line
		// Base64, and Sign i, an SHA1withRSA signature by the CA key over that text. Two CAs, for
		// example, give CertChain0, Sign0, CertChain1 and Sign1.
		prop.setProperty("CertChainNum", String.valueOf(aCAs.length));
		for (int i = 0; i < aCAs.length; i++) {
			// Newlines are removed before signing so that the signed text is exactly the stored
			// value.
			String sChain = jse.base64Encode(chain(aCAs[i])).replace("\n", "");
			prop.setProperty("CertChain" + i, sChain);
			prop.setProperty("Sign" + i, jse.base64Encode(jse.sign(sChain.getBytes(), CA_KEYS.getPrivate(), "SHA1withRSA", "SunRsaSign")));
		}
		return prop;
	}

	/** Puts CertChain.properties, the local chain list, and CA.der, the test CA, on the class path; null takes them off. */
	public static void trust(Properties prop) throws Exception {
		// The directory holding the compiled test classes, which is on the class path.
		File oDir = new File(TestCerts.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		File oChains = new File(oDir, "CertChain.properties");
		File oCA = new File(oDir, "CA.der");
		// Old files are deleted first, so each call starts clean and null just leaves them
		// removed.
		oChains.delete();
		oCA.delete();
		if (prop == null)
			return;
		try (FileOutputStream oOut = new FileOutputStream(oChains)) {
			prop.store(oOut, null);
		}
		// CA.der is always the fixed test CA, whatever chains the list holds.
		Files.write(oCA.toPath(), CA.getEncoded());
	}

	/**
	 * The CRL always names the test CA as issuer. It lists each given certificate's serial as a
	 * key compromise and is valid for seven days from now. A signer other than the CA key yields a
	 * signature that the CA key will not verify.
	 */
	public static byte[] crl(PrivateKey oSigner, X509Certificate... aRevoked) throws Exception {
		X509V2CRLGenerator oGen = new X509V2CRLGenerator();
		oGen.setIssuerDN(new X500Principal(CA_DN));
		oGen.setThisUpdate(days(0));
		oGen.setNextUpdate(days(7));
		oGen.setSignatureAlgorithm("SHA1withRSA");
		for (X509Certificate oCert : aRevoked)
			oGen.addCRLEntry(oCert.getSerialNumber(), days(0), CRLReason.keyCompromise);
		return oGen.generate(oSigner).getEncoded();
	}

	private static Date days(int iDays) {
		// The long constant keeps the product in long: 30 days is 2,592,000,000 ms, beyond int
		// range.
		return new Date(System.currentTimeMillis() + iDays * 86400000L);
	}
}
