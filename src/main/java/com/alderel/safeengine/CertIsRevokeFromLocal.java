package com.alderel.safeengine;

import java.io.FileInputStream;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

/**
 * The CRL in the file on this machine that setting localCRLFile names.
 */
public class CertIsRevokeFromLocal extends CertIsRevoke {
	protected X509CRL getCRL(X509Certificate oCert) {
		try {
			return FetchCRL.readCRL(new FileInputStream(getSetting("localCRLFile")));
		} catch (Exception e) {
			javasafeengine.printErr("CertIsRevokeFromLocal read CRL error:", e);
			return null;
		}
	}
}
