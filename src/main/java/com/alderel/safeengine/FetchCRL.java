/*
 * Loads an X.509 CRL over HTTP or from an LDAP entry, with both paths parsing through readCRL. The
 * two timeouts are static and shared by all callers, so a setter call affects every later fetch.
 * Both fetchers catch their errors and return null.
 */
package com.alderel.safeengine;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Fetches a CRL over HTTP or from an LDAP server, within the timeouts that verifyCert sets.
 */
public class FetchCRL {
	/**
	 * In milliseconds, so 5000 is five seconds; URLConnection reads zero as no timeout.
	 */
	private static int m_connectTimeout = 5000;
	private static int m_readTimeout = 5000;

	public static void SetConnectTimeout(int iTimeout) {
		m_connectTimeout = iTimeout;
	}

	public static void SetReadTimeout(int iTimeout) {
		m_readTimeout = iTimeout;
	}

	public static X509CRL fromUrl(String sUrl) {
		try {
			URLConnection oConn = new URL(sUrl).openConnection();
			oConn.setConnectTimeout(m_connectTimeout);
			oConn.setReadTimeout(m_readTimeout);
			return readCRL(oConn.getInputStream());
		} catch (Exception e) {
			javasafeengine.printErr("FetchCRL fromUrl error:", e);
			return null;
		}
	}

	public static X509CRL fromLdap(String sLdapUrl, String sDN) {
		Hashtable oEnv = new Hashtable();
		oEnv.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		oEnv.put(Context.PROVIDER_URL, sLdapUrl);
		oEnv.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(m_connectTimeout));
		oEnv.put("com.sun.jndi.ldap.read.timeout", String.valueOf(m_readTimeout));
		String sAttr = "certificateRevocationList;binary";
		try {
			DirContext oCtx = new InitialDirContext(oEnv);
			try {
				// If the entry lacks the attribute, get(sAttr) returns null and the chained call
				// throws, which ends in a null result.
				byte[] bCRL = (byte[]) oCtx.getAttributes(sDN, new String[] { sAttr }).get(sAttr).get();
				return readCRL(new ByteArrayInputStream(bCRL));
			} finally {
				oCtx.close();
			}
		} catch (Exception e) {
			javasafeengine.printErr("FetchCRL fromLdap error:", e);
			return null;
		}
	}

	/**
	 * The stream is closed even when parsing fails, so callers hand it over; parse errors reach
	 * the caller.
	 */
	static X509CRL readCRL(InputStream oIn) throws Exception {
		try {
			return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(oIn);
		} finally {
			oIn.close();
		}
	}
}
