/*
 * Checks the two ways getCertExtInfo finds values. The first is a stub CAG service on this
 * machine, asked for a certificate that carries the look-up extensions. The second is extensions
 * decoded from the certificate itself, including a value nested in a container sequence and a
 * tagged UTF8 string. Items that are absent are expected as null.
 */
package com.alderel.safeengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import cag.CagServer;

public class CertExtInfoTest {
	private final javasafeengine jse = javasafeengine.getInstance();
	/**
	 * The two look-up extensions send this certificate's queries to the CAG service, and the 4.1.4
	 * extension gives the second test a direct value to read.
	 */
	private final X509Certificate oOnline = TestCerts.user(-1, 30, "1.2.156.112570.11.206", new DERPrintableString("1"),
			"1.2.156.112570.11.205", new DERPrintableString("G0001"), "1.2.156.10260.4.1.4", new DERPrintableString("4.1.4 value"));

	@Test
	public void theCAGServiceIsAskedOnline() throws Exception {
		HttpServer oServer = CagServer.start("stubs/cag/cag.txt");
		try {
			assertEquals("Alderel Test User", jse.getCertExtInfo("1.2.156.112570.11.207", oOnline));
			assertNull(jse.getCertExtInfo("1.2.156.112570.11.209", oOnline));
		} finally {
			oServer.stop(0);
		}
	}

	@Test
	public void extensionsAreReadFromTheCertificate() throws Exception {
		DERSequence oContainer = new DERSequence(new DERSequence(new ASN1Encodable[] { new DERObjectIdentifier("1.2.156.1.8888.148"),
				new DEROctetString("110101199001011234".getBytes()) }));
		X509Certificate oCert = TestCerts.user(-1, 30, "1.2.156.1.8888", oContainer, "1.2.156.112570.11.201", new DERPrintableString("printable"),
				"1.2.156.112570.11.202", new DERTaggedObject(1, new DERUTF8String("张三")));
		assertEquals("110101199001011234", jse.getCertExtInfo("1.2.156.1.8888.148", oCert));
		assertEquals("printable", jse.getCertExtInfo("1.2.156.112570.11.201", oCert));
		assertEquals("张三", jse.getCertExtInfo("1.2.156.112570.11.202", oCert.getEncoded()));
		assertNull(jse.getCertExtInfo("1.2.156.112570.11.203", oCert));
		// The 4.1.5 name is expected to reach the same number stored under the container's 148
		// OID.
		assertEquals("110101199001011234", jse.getCertExtInfo("1.2.156.10260.4.1.5", oCert));

		// On the online certificate, the 148 name instead gives the 4.1.4 extension's text, while
		// 4.1.5 gives null there.
		assertEquals("4.1.4 value", jse.getCertExtInfo("1.2.156.1.8888.148", oOnline));
		assertNull(jse.getCertExtInfo("1.2.156.10260.4.1.5", oOnline));
	}
}
