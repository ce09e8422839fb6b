/*
 * Tests verifyCert with the test CA installed as the local chain list before each test and removed
 * after it. Results are 1 for good, 0 for revoked and -1 for failure. The last argument selects
 * the revocation check. In these tests 0 ignores the CRLs, while 1 and 5 reach the CRL sources set
 * up here: a local file, an in-process LDAP server and an in-process HTTP server.
 */
package com.alderel.safeengine;

import static org.junit.Assert.assertEquals;

import java.io.File;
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
import org.junit.After;
import org.junit.Before;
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

	@Before
	public void trustTheCA() throws Exception {
		// A fresh install for each test keeps one test's changes to the list from carrying into
		// the next.
		TestCerts.trust(TestCerts.chains(TestCerts.CA));
	}

	@After
	public void trustNone() throws Exception {
		TestCerts.trust(null);
	}

	@Test
	public void aGoodChainGivesOne() throws Exception {
		assertEquals(1, jse.verifyCert(oUser, TestCerts.chain(TestCerts.CA), 0));
		assertEquals(1, jse.verifyCert(oUser.getEncoded(), TestCerts.chain(TestCerts.CA), 0));
		// An expired certificate and bytes that are not a chain are both expected to give -1.
		assertEquals(-1, jse.verifyCert(TestCerts.user(-10, -1), TestCerts.chain(TestCerts.CA), 0));
		assertEquals(-1, jse.verifyCert(oUser, "not a chain".getBytes(), 0));
	}

	@Test
	public void onlyTheLocalChainListIsTrusted() throws Exception {
		KeyPair oOther = TestCerts.keyPair("RSA");
		X509Certificate oOtherCA = TestCerts.cert("CN=Other CA", oOther.getPublic(), "CN=Other CA", oOther.getPrivate(), -1, 30);
		byte[] bOther = TestCerts.chain(oOtherCA);
		// A passed chain of an unrelated CA still lets the test user verify. A user issued by that
		// CA gives -1, because only chains in the local list count.
		assertEquals(1, jse.verifyCert(oUser, bOther, 0));
		X509Certificate oOtherUser = TestCerts.cert(TestCerts.USER_DN, TestCerts.USER_KEYS.getPublic(), "CN=Other CA", oOther.getPrivate(), -1, 30);
		assertEquals(-1, jse.verifyCert(oOtherUser, bOther, 0));
		KeyPair oSub = TestCerts.keyPair("RSA");
		X509Certificate oSubCA = TestCerts.cert("CN=Sub CA", oSub.getPublic(), TestCerts.CA_DN, TestCerts.CA_KEYS.getPrivate(), -1, 30);
		X509Certificate oSubUser = TestCerts.cert(TestCerts.USER_DN, TestCerts.USER_KEYS.getPublic(), "CN=Sub CA", oSub.getPrivate(), -1, 30);
		// A three-level path from the user through a sub CA up to the listed CA verifies.
		assertEquals(1, jse.verifyCert(oSubUser, TestCerts.chain(oSubUser, oSubCA, TestCerts.CA), 0));

		// Copying Sign0 over Sign1 gives the second chain a signature made for the first, and
		// verification is then expected to give -1.
		Properties prop = TestCerts.chains(oOtherCA, TestCerts.CA);
		prop.setProperty("Sign1", prop.getProperty("Sign0"));
		TestCerts.trust(prop);
		assertEquals(-1, jse.verifyCert(oUser, bOther, 0));
		TestCerts.trust(null);
		// With no list installed, even the good chain gives -1.
		assertEquals(-1, jse.verifyCert(oUser, TestCerts.chain(TestCerts.CA), 0));
	}

	@Test
	public void revokedInTheLocalCRLFileGivesZero() throws Exception {
		// The path comes from the localCRLFile setting, so the CRL lands where
		// CertIsRevokeFromLocal reads.
		File oFile = new File(CertIsRevoke.getSetting("localCRLFile"));
		oFile.getParentFile().mkdirs();
		try {
			Files.write(oFile.toPath(), TestCerts.crl(TestCerts.CA_KEYS.getPrivate(), oUser));
			assertEquals(0, jse.verifyCert(oUser, TestCerts.chain(TestCerts.CA), 1));
			// Even with only the user certificate as the chain, mode 1 reports the revocation.
			assertEquals(0, jse.verifyCert(oUser, TestCerts.chain(oUser), 1));
			// Mode 0 still gives 1 for the same revoked user.
			assertEquals(1, jse.verifyCert(oUser, TestCerts.chain(TestCerts.CA), 0));
			// A CRL signed by an unrelated key fails the signature check against every signer, so
			// -1.
			Files.write(oFile.toPath(), TestCerts.crl(TestCerts.keyPair("RSA").getPrivate(), oUser));
			assertEquals(-1, jse.verifyCert(oUser, TestCerts.chain(TestCerts.CA), 1));
		} finally {
			oFile.delete();
		}
	}

	@Test
	public void revokedOnTheLdapServerGivesZero() throws Exception {
		InMemoryDirectoryServerConfig oConfig = new InMemoryDirectoryServerConfig(TestCerts.CA_DN);
		// Schema checking is off, so the entry can use the cRLDistributionPoint class and the
		// binary CRL attribute without defining them.
		oConfig.setSchema(null);
		// The greedy pattern removes everything up to the last colon, so a value ending in :1389
		// gives port 1389.
		int iPort = Integer.parseInt(CertIsRevoke.getSetting("ldapURL").replaceAll(".*:", ""));
		oConfig.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", iPort));
		InMemoryDirectoryServer oServer = new InMemoryDirectoryServer(oConfig);
		// The entry sits under the CA's DN, the issuer name CertIsRevokeFromLocalLdap looks up.
		oServer.add(new Entry(TestCerts.CA_DN, new Attribute("objectClass", "top", "cRLDistributionPoint"),
				new Attribute("certificateRevocationList;binary", TestCerts.crl(TestCerts.CA_KEYS.getPrivate(), oUser))));
		oServer.startListening();
		try {
			assertEquals(0, jse.verifyCert(oUser, TestCerts.chain(TestCerts.CA), 5));
			assertEquals(0, jse.verifyCert(oUser, TestCerts.chain(TestCerts.CA), 1));
			// A newly made certificate has a new serial that is not on the CRL, so it gives 1.
			assertEquals(1, jse.verifyCert(TestCerts.user(-1, 30), TestCerts.chain(TestCerts.CA), 5));
		} finally {
			oServer.shutDown(true);
		}
	}

	@Test
	public void revokedOnTheCertificatesCRLUrlGivesZero() throws Exception {
		// Port 0 lets the system choose a free port, which is read back to build the URLs.
		HttpServer oServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		String sUrl = "http://localhost:" + oServer.getAddress().getPort();
		X509Certificate oRevoked = TestCerts.user(-1, 30, "2.5.29.31", crlUrl(sUrl + "/ca.crl"));
		X509Certificate oGood = TestCerts.user(-1, 30, "2.5.29.31", crlUrl(sUrl + "/ca.crl"));
		X509Certificate oSlow = TestCerts.user(-1, 30, "2.5.29.31", crlUrl(sUrl + "/slow.crl"));
		byte[] bCRL = TestCerts.crl(TestCerts.CA_KEYS.getPrivate(), oRevoked);
		// Every path serves the same CRL; /slow.crl first waits one second.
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
			// With mode 5 and no LDAP server running in this test, the revoked certificate gives
			// -1.
			assertEquals(-1, jse.verifyCert(oRevoked, bChain, 5));
			// A 200 ms limit is shorter than the one-second delay, so the slow fetch gives -1. The
			// finally block restores 5000 so later tests do not inherit the short limit.
			jse.SetVerifyTimeout(200);
			assertEquals(-1, jse.verifyCert(oSlow, bChain, 1));
		} finally {
			jse.SetVerifyTimeout(5000);
			oServer.stop(0);
		}
	}

	/**
	 * One distribution point whose full name is the given URI, with no reasons and no CRL issuer.
	 */
	private static CRLDistPoint crlUrl(String sUrl) {
		GeneralNames oNames = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, sUrl));
		return new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(new DistributionPointName(oNames), null, null) });
	}
}
