/*
 * Round-trips an SM2 and an RSA user certificate through the CertificateBuilder,
 * CertificateConverter, CertificateExtensionUtil and CertificateStandardizedUtil helpers. For each
 * pair it checks that every parse path yields the same DER and verifies under the CA key. It also
 * reads two certificates from one stream, matches key identifiers against one computed from the CA
 * key info, compares names across input forms, and parses a two-certificate path. It ends by
 * reading back a signed RSA CRL that revokes the RSA user certificate.
 */
package cn.com.ixvolio.jcee.common.sdk.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.ixvolio.jcee.common.sdk.Fixtures;
import cn.com.ixvolio.jcee.common.sdk.key.SM2BCPublicKey;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertPath;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.CRLReason;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.cert.X509v2CRLBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.util.encoders.Base64;

public class CertificateUtilsTest {

	@Test
	public void parsesConvertsAndNamesCertificates() throws Exception {
		X509Certificate[][] pairs = { { Fixtures.SM2_CERT, Fixtures.SM2_CA }, { Fixtures.RSA_CERT, Fixtures.RSA_CA } };
		for (X509Certificate[] pair : pairs) {
			X509Certificate cert = pair[0], ca = pair[1];
			byte[] der = cert.getEncoded();
			String base64 = CertificateConverter.toBase64String(cert);
			assertArrayEquals(der, Base64.decode(base64));
			// Seven input forms: DER bytes, a stream, Base64 through the builder, Base64 through
			// the converter as a string and as bytes, and PEM made from the certificate and from
			// its Base64.
			for (X509Certificate parsed : new X509Certificate[] { CertificateBuilder.buildCertificate(der),
					CertificateBuilder.buildCertificate(new ByteArrayInputStream(der)),
					CertificateBuilder.buildCertificate(base64), CertificateConverter.fromBase64(base64),
					CertificateConverter.fromBase64(base64.getBytes()),
					CertificateConverter.fromPEMString(CertificateConverter.toPEMString(cert)),
					CertificateConverter.fromPEMString(CertificateConverter.toPEMString(base64)) }) {
				assertArrayEquals(der, parsed.getEncoded());
				// verify throws on failure, so passing means the parsed copy still carries a valid
				// CA signature.
				parsed.verify(ca.getPublicKey());
			}
			InputStream both = new ByteArrayInputStream(org.spongycastle.util.Arrays.concatenate(der, ca.getEncoded()));
			// Both reads share one stream, so the first must consume only the user certificate's
			// bytes and leave the CA certificate for the second.
			assertEquals(cert, CertificateConverter.fromInputStream(both));
			assertEquals(ca, CertificateConverter.fromInputStream(both));

			SubjectPublicKeyInfo caInfo = SubjectPublicKeyInfo.getInstance(
					org.spongycastle.asn1.x509.Certificate.getInstance(ca.getEncoded()).getSubjectPublicKeyInfo());
			// The user certificate's authority identifier must equal the CA's subject identifier,
			// both matching this value.
			byte[] caKeyId = Fixtures.keyId(caInfo);
			String caBase64 = CertificateConverter.toBase64String(ca);
			assertArrayEquals(caKeyId, CertificateExtensionUtil.getKeyIdentifier(ca.getPublicKey()));
			if (ca == Fixtures.SM2_CA) {
				// a facade SM2 key built from the certificate's point has the certificate's key identifier
				assertArrayEquals(caKeyId, CertificateExtensionUtil
						.getKeyIdentifier(new SM2BCPublicKey(caInfo.getPublicKeyData().getBytes())));
			}
			assertArrayEquals(caKeyId, CertificateExtensionUtil.getSubjectKeyIdentifier(ca));
			assertArrayEquals(caKeyId, CertificateExtensionUtil.getSubjectKeyIdentifier(caBase64));
			assertArrayEquals(caKeyId, CertificateExtensionUtil.getAuthorityKeyIdentifier(cert));
			assertArrayEquals(caKeyId, CertificateExtensionUtil.getAuthorityKeyIdentifier(base64));

			String subject = CertificateStandardizedUtil.getSubject(cert);
			// The message argument shows the actual subject if the pattern does not match.
			assertTrue(subject, subject.matches("C=CN,O=Test,CN=(SM2|RSA) User"));
			assertEquals(subject, CertificateStandardizedUtil.getSubject(base64));
			assertEquals(subject, CertificateStandardizedUtil.getSubject(der));
			// The expected issuer is the CA's subject read by the same helper, so both sides use
			// one name format.
			String issuer = CertificateStandardizedUtil.getSubject(ca);
			for (String name : new String[] { CertificateStandardizedUtil.getIssuer(cert),
					CertificateStandardizedUtil.getIssuer(base64), CertificateStandardizedUtil.getIssuer(der) }) {
				assertEquals(issuer, name);
			}
			assertEquals(new X500Name(subject), CertificateStandardizedUtil.getSubjectX500Name(der));
			assertEquals(new X500Name(issuer), CertificateStandardizedUtil.getIssuerX500Name(base64));

			// Encoded in the factory's default path format, with the user certificate first as the
			// checks below expect.
			byte[] path = CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(pair)).getEncoded();
			for (CertPath parsed : new CertPath[] { CertificateBuilder.buildCertificatePath(path),
					CertificateBuilder.buildCertificatePath(new ByteArrayInputStream(path)) }) {
				assertEquals(2, parsed.getCertificates().size());
				assertArrayEquals(der, parsed.getCertificates().get(0).getEncoded());
			}
		}

		Date now = new Date();
		X509v2CRLBuilder crlBuilder = new X509v2CRLBuilder(new X500Name("C=CN,O=Test,CN=RSA CA"), now);
		crlBuilder.addCRLEntry(Fixtures.RSA_CERT.getSerialNumber(), now, CRLReason.keyCompromise);
		// Signed with the RSA CA key under a hand-written issuer name, so verify and isRevoked
		// test what buildX509Crl parsed.
		X509CRL crl = CertificateBuilder.buildX509Crl(crlBuilder.build(
				new JcaContentSignerBuilder("SHA1withRSA").build(Fixtures.RSA_CA_KEY.getPrivate())).getEncoded());
		crl.verify(Fixtures.RSA_CA.getPublicKey());
		assertTrue(crl.isRevoked(Fixtures.RSA_CERT));
	}
}
