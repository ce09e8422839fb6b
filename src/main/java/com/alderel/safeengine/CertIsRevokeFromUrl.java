/*
 * Finds a CRL for a certificate by walking its CRL distribution points and downloading from the
 * first URI that starts with "http" through FetchCRL.fromUrl. Points named relative to the issuer,
 * names that are not URIs, and URIs such as ldap ones are skipped.
 */
package com.alderel.safeengine;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

/**
 * The CRL at the http URL in the certificate's CRL distribution points (2.5.29.31).
 */
public class CertIsRevokeFromUrl extends CertIsRevoke {
	protected X509CRL getCRL(X509Certificate oCert) {
		// Null when the certificate lacks the extension, so no fetch is made.
		byte[] bExt = oCert.getExtensionValue("2.5.29.31");
		if (bExt == null)
			return null;
		try {
			// fromExtensionValue removes the OCTET STRING wrapping that getExtensionValue returns;
			// any parse failure lands in the catch and yields null.
			DistributionPoint[] aPoints = CRLDistPoint.getInstance(X509ExtensionUtil.fromExtensionValue(bExt)).getDistributionPoints();
			for (int i = 0; i < aPoints.length; i++) {
				DistributionPointName oName = aPoints[i].getDistributionPoint();
				if (oName == null || oName.getType() != DistributionPointName.FULL_NAME)
					continue;
				GeneralName[] aNames = GeneralNames.getInstance(oName.getName()).getNames();
				for (int j = 0; j < aNames.length; j++) {
					if (aNames[j].getTagNo() != GeneralName.uniformResourceIdentifier)
						continue;
					String sUrl = DERIA5String.getInstance(aNames[j].getName()).getString();
					// Only the first match is tried: if its download fails, fromUrl returns null
					// and later URLs are never attempted.
					if (sUrl.startsWith("http"))
						return FetchCRL.fromUrl(sUrl);
				}
			}
		} catch (Exception e) {
			javasafeengine.printErr("CertIsRevokeFromUrl read CRL distribution points error:", e);
		}
		return null;
	}
}
