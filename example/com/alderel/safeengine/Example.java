/*
 * Walks once through the engine's main calls on a newly issued test certificate. It signs and
 * verifies a string, reads certificate details and the days left, and seals and opens an envelope.
 * It then checks the certificate against the CA's chain while a local chain list is installed,
 * asks a stub CAG service for an extension, and signs and verifies with an SM2 key in HSM slot 1.
 * Each step prints its result, and the trust files and the stub server exist only around the call
 * that needs them.
 */
package com.alderel.safeengine;

import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.DERPrintableString;

import com.sun.net.httpserver.HttpServer;

import cag.CagServer;
import hsm.HsmProvider;

/**
 * A short tour of javasafeengine: run it with the README's command.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		javasafeengine jse = javasafeengine.getInstance();
		byte[] bData = "Hello, javasafeengine".getBytes();

		// a certificate for a key pair of our own, issued by a test CA, with the CAG extensions of an online look-up
		X509Certificate oCert = TestCerts.user(-1, 365, "1.2.156.112570.11.206", new DERPrintableString("1"),
				"1.2.156.112570.11.205", new DERPrintableString("G0001"));
		PrivateKey oKey = TestCerts.USER_KEYS.getPrivate();

		byte[] bSign = jse.sign(bData, oKey, "SHA256withRSA", "SunRsaSign");
		System.out.println("signature: " + jse.base64Encode(bSign).substring(0, 40) + "...");
		System.out.println("verified: " + jse.verifySign(bData, bSign, "SHA256withRSA", oCert, "SunRsaSign"));

		System.out.println("subject CN: " + jse.getCertDetail(17, oCert.getEncoded()));
		System.out.println("issuer CN: " + jse.getCertDetail(8, oCert.getEncoded()));
		System.out.println("valid until: " + jse.getCertDetail(12, oCert.getEncoded()) + ", days left: " + jse.getValidDays(oCert));

		// The same certificate and key pair go to both calls, so the second call must give back
		// bData for the printed text to read the same.
		byte[] bSealed = jse.envelope(Cipher.ENCRYPT_MODE, bData, oCert, oKey, "RSA/ECB/PKCS1Padding", "SUN", "SunJCE");
		System.out.println("envelope of " + bSealed.length + " bytes opens to: "
				+ new String(jse.envelope(Cipher.DECRYPT_MODE, bSealed, oCert, oKey, "RSA/ECB/PKCS1Padding", "SUN", "SunJCE")));

		// trust writes the chain list and CA.der next to the compiled classes, and trust(null)
		// deletes both again so nothing is left behind.
		TestCerts.trust(TestCerts.chains(TestCerts.CA));
		System.out.println("verifyCert against the CA's chain, the CA in the local chain list: " + jse.verifyCert(oCert, TestCerts.chain(TestCerts.CA), 0));
		TestCerts.trust(null);

		// The stub answers from the file it is given and is stopped with no delay once the look-up
		// has printed.
		HttpServer oCag = CagServer.start("stubs/cag/cag.txt");
		System.out.println("CAG look-up of 1.2.156.112570.11.207: " + jse.getCertExtInfo("1.2.156.112570.11.207", oCert));
		oCag.stop(0);

		// Both SM2 calls find the HSM by this provider name, and both use key slot 1.
		Security.addProvider(new HsmProvider("FishermanJCE"));
		byte[] bSM2 = jse.signSM2("SM3withSM2", "FishermanJCE", bData, 1);
		boolean bVerified = jse.verifySignSM2("SM3withSM2", "FishermanJCE", 1, bData, bSM2);
		System.out.println();
		System.out.println("SM2 signature with HSM slot 1 verified: " + bVerified);
	}
}
