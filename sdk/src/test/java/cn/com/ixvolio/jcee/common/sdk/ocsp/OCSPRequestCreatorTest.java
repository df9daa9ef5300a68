/*
 * Checks that OCSPRequestCreator builds an OCSP request with exactly one entry, from a user
 * certificate or from its Base64 text. The entry's serial must be the certificate's, and its
 * issuer hashes must match the CA that signed it, for both the SM2 and the RSA fixtures.
 */
package cn.com.ixvolio.jcee.common.sdk.ocsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.ixvolio.jcee.common.sdk.Fixtures;
import cn.com.ixvolio.jcee.common.sdk.utils.CertificateConverter;

import java.security.cert.X509Certificate;

import org.junit.Test;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.ocsp.CertificateID;
import org.spongycastle.cert.ocsp.OCSPReq;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class OCSPRequestCreatorTest {

	@Test
	public void requestNamesSerialAndIssuer() throws Exception {
		// Each pair holds the user certificate first and its issuing CA second, and matchesIssuer
		// checks the request against that CA.
		X509Certificate[][] pairs = { { Fixtures.SM2_CERT, Fixtures.SM2_CA }, { Fixtures.RSA_CERT, Fixtures.RSA_CA } };
		for (X509Certificate[] pair : pairs) {
			for (OCSPReq request : new OCSPReq[] { OCSPRequestCreator.buildOCSPRequest(pair[0]),
					OCSPRequestCreator.buildOCSPRequest(CertificateConverter.toBase64String(pair[0])) }) {
				assertEquals(1, request.getRequestList().length);
				CertificateID id = request.getRequestList()[0].getCertID();
				assertEquals(pair[0].getSerialNumber(), id.getSerialNumber());
				// spongycastle hashes the issuer's name and key bits itself (RFC 6960 4.1.1)
				assertTrue(id.matchesIssuer(new X509CertificateHolder(pair[1].getEncoded()),
						new JcaDigestCalculatorProviderBuilder().build()));
			}
		}
	}
}
