package com.alderel.safeengine;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Properties;

/**
 * A source of CRLs. certIsRevoked gives 1 when a CRL of the certificate's issuer was read and the
 * certificate is not on it, 0 when it is on it, and -1 when no such CRL could be had.
 */
public abstract class CertIsRevoke {
	protected abstract X509CRL getCRL(X509Certificate oCert);

	public int certIsRevoked(X509Certificate oCert) {
		X509CRL oCRL = getCRL(oCert);
		if (oCRL == null || !oCRL.getIssuerX500Principal().equals(oCert.getIssuerX500Principal()))
			return -1;
		return oCRL.isRevoked(oCert) ? 0 : 1;
	}

	public static String getSetting(String sKey) {
		Properties prop = new Properties();
		try {
			prop.load(CertIsRevoke.class.getClassLoader().getResourceAsStream("alderel.properties"));
		} catch (Exception e) {
			javasafeengine.printErr("CertIsRevoke load alderel.properties error:", e);
		}
		return prop.getProperty(sKey);
	}
}
