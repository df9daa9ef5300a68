/*
 * Round-trips SM2 and RSA certificates through the converter's DER, Base64, PEM and stream forms
 * and through CertificateBuilder. It checks that key identifiers read from extensions agree with
 * ones computed from keys, and that fingerprints are plain digests of the DER encoding. It also
 * checks that a certificate-reading main prints the expected identity lines, and that DN strings
 * split only on unescaped commas. Certificates come from the Fixtures.party helper.
 */
package cn.com.ixvolio.jcee.common.impl.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.ixvolio.jcee.common.impl.Fixtures;
import cn.com.ixvolio.jcee.common.impl.Fixtures.Party;
import cn.com.ixvolio.jcee.common.impl.key.SM2BCPublicKey;
import cn.com.ixvolio.jcee.common.impl.x509.SM2X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.junit.Test;
import org.spongycastle.util.encoders.Hex;

public class CertificateConverterTest {

	@Test
	public void convertsSm2AndRsaCertificatesBetweenForms() throws Exception {
		// Each check runs once for SM2 and once for RSA, and sm2 is then the expected answer for
		// every instanceof check below.
		for (boolean sm2 : new boolean[] { true, false }) {
			X509Certificate cert = Fixtures.party(sm2, "c", null).cert;
			byte[] der = cert.getEncoded();
			String b64 = CertificateConverter.toBase64String(cert);
			String pem = CertificateConverter.toPEMString(cert);
			assertTrue(pem.startsWith("-----BEGIN CERTIFICATE-----"));
			// PEM made from the Base64 text must equal PEM made from the certificate object, so
			// both paths must wrap and label the text the same way.
			assertEquals(pem, CertificateConverter.toPEMString(b64));
			// The stream holds two DER copies because two readers below each consume one
			// certificate from it: fromInputStream first, then buildCertificate(in), in the array
			// initializer's left-to-right order. With only one copy the second read would find the
			// stream already at its end.
			ByteArrayOutputStream two = new ByteArrayOutputStream();
			two.write(der);
			two.write(der);
			InputStream in = new ByteArrayInputStream(two.toByteArray());
			X509Certificate[] all = { CertificateConverter.fromBase64(b64),
					CertificateConverter.fromBase64(b64.getBytes()), CertificateConverter.fromBinary(der),
					CertificateConverter.fromPEMString(pem), CertificateConverter.fromInputStream(in),
					CertificateBuilder.buildCertificate(in), CertificateBuilder.buildCertificate(der),
					CertificateBuilder.buildCertificate(b64) };
			for (X509Certificate c : all) {
				assertArrayEquals(der, c.getEncoded());
				// The decoded class follows the key: SM2 certificates must come back as
				// SM2X509Certificate with an SM2BCPublicKey, and RSA ones as neither.
				assertEquals(sm2, c instanceof SM2X509Certificate);
				assertEquals(sm2, c.getPublicKey() instanceof SM2BCPublicKey);
				assertEquals(cert.getSubjectX500Principal(), c.getSubjectX500Principal());
			}
		}
	}

	@Test
	public void keyIdentifiersAgreeBetweenIssuerAndCertificate() throws Exception {
		for (boolean sm2 : new boolean[] { true, false }) {
			Party ca = Fixtures.party(sm2, "ca", null);
			Party user = Fixtures.party(sm2, "user", ca);
			String userB64 = CertificateConverter.toBase64String(user.cert);
			byte[] id = CertificateExtensionUtil.getSubjectKeyIdentifier(ca.cert);
			// 20 bytes is the length of a SHA-1 digest, which the identifier is expected to have.
			assertEquals(20, id.length);
			// user is made with ca as its third argument, and its authority key identifier must
			// equal ca's subject key identifier whether it is read from the certificate or from
			// its Base64 text.
			assertArrayEquals(id, CertificateExtensionUtil.getAuthorityKeyIdentifier(user.cert));
			assertArrayEquals(id, CertificateExtensionUtil.getAuthorityKeyIdentifier(userB64));
			// Computing the identifier directly from ca's key, in each key form, must give the
			// same bytes the extension holds.
			assertArrayEquals(id, CertificateExtensionUtil.getKeyIdentifier(ca.pub));
			assertArrayEquals(id, CertificateExtensionUtil.getKeyIdentifier(ca.cert.getPublicKey()));
			if (sm2) {
				assertArrayEquals(id, CertificateExtensionUtil.getKeyIdentifier(ca.sm2.getBCECPublicKey()));
			}
			assertArrayEquals(CertificateExtensionUtil.getKeyIdentifier(user.pub),
					CertificateExtensionUtil.getSubjectKeyIdentifier(userB64));
		}
	}

	@Test
	public void fingerprintsAreDigestsOfTheDer() throws Exception {
		X509Certificate cert = Fixtures.party(true, "f", null).cert;
		byte[] der = cert.getEncoded();
		// Lower-casing the utility's output makes the check independent of the letter case it
		// prints hex in; Hex.toHexString gives lower case.
		assertEquals(Hex.toHexString(MessageDigest.getInstance("MD5").digest(der)),
				CertificateUtil.getMD5FingerPrint(cert).toLowerCase());
		assertEquals(Hex.toHexString(MessageDigest.getInstance("SHA-1").digest(der)),
				CertificateUtil.getSHA1FingerPrint(CertificateConverter.toBase64String(cert)).toLowerCase());
	}

	@Test
	public void sheCaIdentityCodeIsReadFromTheCertificateInItsMain() throws Exception {
		// runMain runs the class's main and returns what it printed, and the test only looks for
		// the two labelled lines in that text.
		String out = Fixtures.runMain(SheCACertificateExtensionUtil.class);
		assertTrue(out, out.contains("identity type=SF"));
		assertTrue(out, out.contains("identity code=320113199210280411"));
	}

	@Test
	public void dnMapKeepsEscapedCommas() {
		// The backslash-escaped comma inside O does not split the entry, and the value keeps its
		// backslash. Values holding non-ASCII text or '@' stay whole, which gives four entries.
		Map<String, String> map = DNStringUtil.getMapFromDN("ST=山东, C=CN, O=A\\, B, CN=李四@1101@1");
		assertEquals("山东", map.get("ST"));
		assertEquals("A\\, B", map.get("O"));
		assertEquals("李四@1101@1", map.get("CN"));
		assertEquals(4, map.size());
	}
}
