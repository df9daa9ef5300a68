/*
 * Builds PKCS#10 certification requests through each PKCS10CertificateRequestBuilder entry point
 * and checks the subject, the embedded public key info and the signature of each. The SM2 requests
 * come from three routes: the BC-request builder turned into its ASN.1 structure, the raw builder
 * given the SM2BCKeyPair accessors directly, and the raw builder given the same keys through JCA
 * interface variables. An RSA request is then checked with the library's own signature check.
 */
package cn.com.ixvolio.jcee.common.sdk.pkcs10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.ixvolio.jcee.common.sdk.Fixtures;
import cn.com.ixvolio.jcee.common.sdk.security.SM2BCKeyPair;

import java.security.PrivateKey;
import java.security.PublicKey;

import org.junit.Test;
import org.spongycastle.asn1.pkcs.CertificationRequest;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;

public class PKCS10CertificateRequestBuilderTest {

	private static final X500Name SUBJECT = new X500Name("C=CN,O=Test,CN=Applicant");

	@Test
	public void buildsSignedRequests() throws Exception {
		SM2BCKeyPair sm2 = Fixtures.SM2_KEY;
		// Typed as the JCA interfaces, so the third builder call is resolved against PublicKey and
		// PrivateKey parameter types.
		PublicKey publicKey = sm2.getBCECPublicKey();
		PrivateKey privateKey = sm2.getBCECPrivateKey();
		for (CertificationRequest request : new CertificationRequest[] {
				PKCS10CertificateRequestBuilder.buildPKCS10CertificationRequest(SUBJECT, sm2.getBCECPublicKey(),
						sm2.getBCECPrivateKey()).toASN1Structure(),
				PKCS10CertificateRequestBuilder.buildCertificationRequest(SUBJECT, sm2.getBCECPublicKey(),
						sm2.getBCECPrivateKey()),
				PKCS10CertificateRequestBuilder.buildCertificationRequest(SUBJECT, publicKey, privateKey) }) {
			assertEquals(SUBJECT, request.getCertificationRequestInfo().getSubject());
			assertEquals(Fixtures.sm2Info(sm2), request.getCertificationRequestInfo().getSubjectPublicKeyInfo());
			// The signature must cover the DER encoding of the request info, checked with the ID
			// string given here.
			assertTrue(Fixtures.sm2Verify(sm2, "1234567812345678", request.getCertificationRequestInfo().getEncoded(),
					request.getSignature().getBytes()));
		}

		PKCS10CertificationRequest rsa = PKCS10CertificateRequestBuilder.buildPKCS10CertificationRequest(SUBJECT,
				Fixtures.RSA_KEY.getPublic(), Fixtures.RSA_KEY.getPrivate());
		assertEquals(SUBJECT, rsa.getSubject());
		assertTrue(rsa.isSignatureValid(new JcaContentVerifierProviderBuilder().build(Fixtures.RSA_KEY.getPublic())));
	}
}
