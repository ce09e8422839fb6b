package com.alderel.safeengine;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Properties;

import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

public class VerifyCertTest {
	private final javasafeengine jse = javasafeengine.getInstance();
	private final X509Certificate oUser = TestCerts.user(-1, 30);

	@Test
	public void aGoodChainGivesOne() throws Exception {
		assertEquals(1, jse.verifyCert(oUser, TestCerts.chain(TestCerts.CA), 0));
		assertEquals(1, jse.verifyCert(oUser.getEncoded(), TestCerts.chain(TestCerts.CA), 0));
		assertEquals(-1, jse.verifyCert(TestCerts.user(-10, -1), TestCerts.chain(TestCerts.CA), 0));
		assertEquals(-1, jse.verifyCert(oUser, "not a chain".getBytes(), 0));
	}

	@Test
	public void theLocalChainFallbackHoldsTheChainThatSigned() throws Exception {
		KeyPair oOther = TestCerts.keyPair("RSA");
		byte[] bOther = TestCerts.chain(TestCerts.cert("CN=Other CA", oOther.getPublic(), "CN=Other CA", oOther.getPrivate(), -1, 30));
		assertEquals(-1, jse.verifyCert(oUser, bOther, 0));

		File oDir = new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
		File oChains = new File(oDir, "CertChain.properties");
		File oCA = new File(oDir, "CA.der");
		try {
			String sChain = jse.base64Encode(TestCerts.chain(TestCerts.CA)).replace("\n", "");
			Properties prop = new Properties();
			prop.setProperty("CertChainNum", "1");
			prop.setProperty("CertChain0", sChain);
			prop.setProperty("Sign0", jse.base64Encode(jse.sign(sChain.getBytes(), TestCerts.CA_KEYS.getPrivate(), "SHA1withRSA", "SunRsaSign")));
			try (FileOutputStream oOut = new FileOutputStream(oChains)) {
				prop.store(oOut, null);
			}
			Files.write(oCA.toPath(), oOther.getPublic().getEncoded());
			assertEquals(-1, jse.verifyCert(oUser, bOther, 0));
			Files.write(oCA.toPath(), TestCerts.CA.getEncoded());
			assertEquals(1, jse.verifyCert(oUser, bOther, 0));
		} finally {
			oChains.delete();
			oCA.delete();
		}
	}

	@Test
	public void revokedInTheLocalCRLFileGivesZero() throws Exception {
		File oFile = new File(CertIsRevoke.getSetting("localCRLFile"));
		oFile.getParentFile().mkdirs();
		try {
			Files.write(oFile.toPath(), TestCerts.crl(oUser));
			assertEquals(0, jse.verifyCert(oUser, TestCerts.chain(TestCerts.CA), 1));
			assertEquals(1, jse.verifyCert(oUser, TestCerts.chain(TestCerts.CA), 0));
		} finally {
			oFile.delete();
		}
	}

	@Test
	public void revokedOnTheLdapServerGivesZero() throws Exception {
		InMemoryDirectoryServerConfig oConfig = new InMemoryDirectoryServerConfig(TestCerts.CA_DN);
		oConfig.setSchema(null);
		int iPort = Integer.parseInt(CertIsRevoke.getSetting("ldapURL").replaceAll(".*:", ""));
		oConfig.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", iPort));
		InMemoryDirectoryServer oServer = new InMemoryDirectoryServer(oConfig);
		oServer.add(new Entry(TestCerts.CA_DN, new Attribute("objectClass", "top", "cRLDistributionPoint"),
				new Attribute("certificateRevocationList;binary", TestCerts.crl(oUser))));
		oServer.startListening();
		try {
			assertEquals(0, jse.verifyCert(oUser, TestCerts.chain(TestCerts.CA), 5));
			assertEquals(0, jse.verifyCert(oUser, TestCerts.chain(TestCerts.CA), 1));
			assertEquals(1, jse.verifyCert(TestCerts.user(-1, 30), TestCerts.chain(TestCerts.CA), 5));
		} finally {
			oServer.shutDown(true);
		}
	}

	@Test
	public void revokedOnTheCertificatesCRLUrlGivesZero() throws Exception {
		HttpServer oServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		String sUrl = "http://localhost:" + oServer.getAddress().getPort();
		X509Certificate oRevoked = TestCerts.user(-1, 30, "2.5.29.31", crlUrl(sUrl + "/ca.crl"));
		X509Certificate oGood = TestCerts.user(-1, 30, "2.5.29.31", crlUrl(sUrl + "/ca.crl"));
		X509Certificate oSlow = TestCerts.user(-1, 30, "2.5.29.31", crlUrl(sUrl + "/slow.crl"));
		byte[] bCRL = TestCerts.crl(oRevoked);
		oServer.createContext("/", oExchange -> {
			try {
				if (oExchange.getRequestURI().getPath().equals("/slow.crl"))
					Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			oExchange.sendResponseHeaders(200, bCRL.length);
			oExchange.getResponseBody().write(bCRL);
			oExchange.close();
		});
		oServer.start();
		byte[] bChain = TestCerts.chain(TestCerts.CA);
		try {
			assertEquals(0, jse.verifyCert(oRevoked, bChain, 1));
			assertEquals(1, jse.verifyCert(oGood, bChain, 1));
			assertEquals(-1, jse.verifyCert(oRevoked, bChain, 5));
			jse.SetVerifyTimeout(200);
			assertEquals(-1, jse.verifyCert(oSlow, bChain, 1));
		} finally {
			jse.SetVerifyTimeout(5000);
			oServer.stop(0);
		}
	}

	private static CRLDistPoint crlUrl(String sUrl) {
		GeneralNames oNames = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, sUrl));
		return new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(new DistributionPointName(oNames), null, null) });
	}
}
