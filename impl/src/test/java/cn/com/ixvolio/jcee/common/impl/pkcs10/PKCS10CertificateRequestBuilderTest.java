/*
 * Checks the ways PKCS10CertificateRequestBuilder builds a PKCS#10 request, for both an SM2 and an
 * RSA key. A request may be built from a private key, a sign callback, a SubjectPublicKeyInfo or a
 * content signer, with or without an extension request. Each request must carry the subject and
 * the key in SubjectPublicKeyInfo form and name the expected signature algorithm. It must also
 * verify against its own key through verifies() and hold requested extensions only when some were
 * given.
 */
package cn.com.ixvolio.jcee.common.impl.pkcs10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.ixvolio.jcee.common.impl.Fixtures;
import cn.com.ixvolio.jcee.common.impl.Fixtures.Party;
import cn.com.ixvolio.jcee.common.impl.identifier.SparkAlgorithmIdentifier;
import cn.com.ixvolio.jcee.common.impl.key.SM2BCPublicKey;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.spongycastle.asn1.ASN1Set;
import org.spongycastle.asn1.pkcs.Attribute;
import org.spongycastle.asn1.pkcs.CertificationRequest;
import org.spongycastle.asn1.pkcs.CertificationRequestInfo;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.Extensions;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

public class PKCS10CertificateRequestBuilderTest {

	static final X500Name SUBJECT = new X500Name("C=CN,O=Test,CN=requester");

	@Test
	public void requestsAreSignedByTheirOwnKeyInEveryForm() throws Exception {
		// One critical key usage and one non-critical DNS subject alternative name, so the
		// read-back covers both criticality values.
		List<Extension> exts = Arrays.asList(
				new Extension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature).getEncoded()),
				new Extension(Extension.subjectAlternativeName, false,
						new GeneralNames(new GeneralName(GeneralName.dNSName, "req.test")).getEncoded()));
		for (boolean sm2 : new boolean[] { true, false }) {
			final Party p = Fixtures.party(sm2, "req", null);
			// the key a caller has at hand: a BCECPublicKey for SM2
			PublicKey pub = sm2 ? p.sm2.getBCECPublicKey() : p.pub;
			SignCallBack callBack = new SignCallBack() {
				public byte[] getSignature(byte[] tobeSign, SubjectPublicKeyInfo info) {
					// The callback signs SM2 requests with SM3withSM2 and RSA requests with
					// SHA1withRSA. verifies() passing therefore also shows that the algorithm
					// named in the request matches.
					return Fixtures.sign(p.priv, p.sm2 == null ? null : p.sm2.getSM2BCPublicKey(), tobeSign);
				}
			};
			// plain holds requests without extensions and withExt those with them. The add order
			// matters because the RSA checks pick entries by index.
			List<CertificationRequest> plain = new ArrayList<CertificationRequest>();
			List<CertificationRequest> withExt = new ArrayList<CertificationRequest>();
			plain.add(PKCS10CertificateRequestBuilder.buildPKCS10CertificationRequest(SUBJECT, pub, p.priv)
					.toASN1Structure());
			plain.add(PKCS10CertificateRequestBuilder.buildPKCS10CertificationRequest(SUBJECT, pub, callBack)
					.toASN1Structure());
			plain.add(PKCS10CertificateRequestBuilder
					.buildPKCS10CertificationRequest(SUBJECT, Fixtures.spki(p.pub), callBack).toASN1Structure());
			if (sm2) {
				// Only SM2 has the BCECPublicKey/BCECPrivateKey overload, which adds a fourth
				// plain request.
				plain.add(PKCS10CertificateRequestBuilder.buildPKCS10CertificationRequest(SUBJECT,
						(BCECPublicKey) pub, p.sm2.getBCECPrivateKey()).toASN1Structure());
			}
			withExt.add(PKCS10CertificateRequestBuilder.buildCertificationRequest(SUBJECT, exts, pub, p.priv));
			// The SM2 case passes the SM2BCPublicKey form with the Fixtures SM3withSM2 signer, and
			// the RSA case passes a SHA256withRSA signer.
			withExt.add(PKCS10CertificateRequestBuilder.buildCertificationRequest(SUBJECT, exts, p.pub,
					sm2 ? p.signer() : new JcaContentSignerBuilder("SHA256withRSA").build(p.priv)));
			withExt.add(PKCS10CertificateRequestBuilder.buildCertificationRequestCallback(SUBJECT, exts, pub, callBack));
			if (!sm2) {
				// signed here with the private key, or by a SHA-256 content signer: SHA-256 with RSA
				for (CertificationRequest request : Arrays.asList(plain.get(0), withExt.get(0), withExt.get(1))) {
					assertEquals("1.2.840.113549.1.1.11", request.getSignatureAlgorithm().getAlgorithm().getId());
				}
			}
			for (List<CertificationRequest> list : Arrays.asList(plain, withExt)) {
				for (CertificationRequest request : list) {
					CertificationRequestInfo info = request.getCertificationRequestInfo();
					assertEquals(SUBJECT, info.getSubject());
					// SM2 requests were given either a BCECPublicKey or an SM2BCPublicKey, yet
					// both must encode the same SubjectPublicKeyInfo that Fixtures.spki builds.
					assertEquals(Fixtures.spki(p.pub), info.getSubjectPublicKeyInfo());
					if (sm2) {
						assertEquals("1.2.156.10197.1.501", request.getSignatureAlgorithm().getAlgorithm().getId());
					}
					assertTrue(verifies(request));
					ASN1Set attributes = info.getAttributes();
					if (list == plain) {
						// A request built without extensions may omit the attribute set or leave
						// it empty.
						assertTrue(attributes == null || attributes.size() == 0);
					} else {
						// The extension request must be the first attribute.
						Attribute a = Attribute.getInstance(attributes.getObjectAt(0));
						assertEquals(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, a.getAttrType());
						// a reader gets every requested extension back
						assertEquals(1, a.getAttrValues().size());
						Extensions requested = Extensions.getInstance(a.getAttrValues().getObjectAt(0));
						// The count check rules out extra extensions. The loop then compares each
						// given extension with the one read back under the same OID.
						assertEquals(exts.size(), requested.getExtensionOIDs().length);
						for (Extension ext : exts) {
							assertEquals(ext, requested.getExtension(ext.getExtnId()));
						}
					}
				}
			}
		}
	}

	/** Checks the signature, by the algorithm the request names, against the public key inside it. */
	static boolean verifies(CertificationRequest request) throws Exception {
		// Uses only what the request itself holds: its key, the DER of the
		// CertificationRequestInfo as the signed bytes, and the signature bits.
		SubjectPublicKeyInfo spki = request.getCertificationRequestInfo().getSubjectPublicKeyInfo();
		byte[] tbs = request.getCertificationRequestInfo().getEncoded();
		byte[] sig = request.getSignature().getBytes();
		// The RSA key algorithm OID selects a JCA RSA key and the signature algorithm the request
		// names. Any other key is taken as SM2.
		if (spki.getAlgorithm().getAlgorithm().getId().equals("1.2.840.113549.1.1.1")) {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(spki.getEncoded()));
			return Fixtures.verify(SparkAlgorithmIdentifier.getAlgorithmName(
					request.getSignatureAlgorithm().getAlgorithm().getId()), key, tbs, sig);
		}
		// For SM2, the key bits are the bare public key, rebuilt into an SM2BCPublicKey and always
		// checked with SM3withSM2.
		return Fixtures.verify("ECDSASM2withSM3", new SM2BCPublicKey(spki.getPublicKeyData().getBytes()), tbs, sig);
	}
}
