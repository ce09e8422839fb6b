package com.alderel.safeengine;

import java.security.PublicKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Properties;

/**
 * A source of CRLs. certIsRevoked gives 1 when a CRL of the certificate's issuer was read, signed by the same
 * key as the certificate (that of one of the given signers), and the certificate is not on it, 0 when it is on it,
 * and -1 when no such CRL could be had.
 */
public abstract class CertIsRevoke {
	protected abstract X509CRL getCRL(X509Certificate oCert);

	/**
	 * oSigners must hold only X509Certificates, because the cast sits outside the try and any
	 * other element throws. An empty list gives -1.
	 */
	public int certIsRevoked(X509Certificate oCert, List oSigners) {
		X509CRL oCRL = getCRL(oCert);
		if (oCRL == null || !oCRL.getIssuerX500Principal().equals(oCert.getIssuerX500Principal()))
			return -1;
		for (int i = 0; i < oSigners.size(); i++) {
			PublicKey oKey = ((X509Certificate) oSigners.get(i)).getPublicKey();
			try {
				// The certificate is checked first, so a key counts only if it issued this
				// certificate. The CRL must then verify under that same key. A key that fails
				// either check is skipped.
				oCert.verify(oKey);
				oCRL.verify(oKey);
				return oCRL.isRevoked(oCert) ? 0 : 1;
			} catch (Exception e) {
			}
		}
		javasafeengine.printErr("CertIsRevoke the CRL's signature did not verify", null);
		return -1;
	}

	/**
	 * Reads alderel.properties afresh on each call. A missing key, or a file that cannot be
	 * loaded, gives null.
	 */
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
