package com.alderel.safeengine;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

/**
 * The CRL that the LDAP server named by setting ldapURL holds under the certificate's issuer DN.
 */
public class CertIsRevokeFromLocalLdap extends CertIsRevoke {
	protected X509CRL getCRL(X509Certificate oCert) {
		return FetchCRL.fromLdap(getSetting("ldapURL"), oCert.getIssuerX500Principal().getName());
	}
}
