/*
 * Exercises PKCS7Signature as signer, verifier, static builder and merger over RSA and SM2 keys.
 * The RSA message is checked by the CMS library and by PKCS7Signature.verify, which then exposes
 * the signer certificate and content. The SM2 message is checked over its signed attributes. Each
 * SignerInfo is re-wrapped by buildCMSSignedData around the original and altered content, and two
 * RSA messages are merged. A second test shows chain-certificate attributes must match between
 * signer and verifier.
 */
package cn.com.ixvolio.jcee.common.sdk.pkcs7;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.ixvolio.jcee.common.sdk.Fixtures;

import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.spongycastle.asn1.cms.SignerInfo;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.spongycastle.util.encoders.Base64;

public class PKCS7SignatureTest {

	private static final byte[] DATA = "signed content".getBytes();

	@Test
	public void signsVerifiesAndMerges() throws Exception {
		byte[] rsa = signer(Fixtures.RSA_KEY.getPrivate(), Fixtures.RSA_CERT, Fixtures.RSA_CA).sign();
		assertTrue(first(rsa).verify(new JcaSimpleSignerInfoVerifierBuilder().build(Fixtures.RSA_CERT)));
		// One verifier is reused for RSA and then SM2, so getSignerCert must follow the latest
		// verify call.
		PKCS7Signature verifier = new PKCS7Signature();
		assertTrue(verifier.verify(Base64.toBase64String(rsa)));
		assertEquals(Fixtures.RSA_CERT, verifier.getSignerCert());
		assertArrayEquals(DATA, verifier.getPrimaryContent());

		byte[] sm2 = signer(Fixtures.SM2_KEY.getBCECPrivateKey(), Fixtures.SM2_CERT, Fixtures.SM2_CA).pkcs7Sign()
				.getEncoded();
		// For SM2 the signature is checked over the encoded signed attributes, not over the raw
		// content.
		assertTrue(Fixtures.sm2Verify(Fixtures.SM2_KEY, "1234567812345678", first(sm2).getEncodedSignedAttributes(),
				first(sm2).getSignature()));
		assertTrue(verifier.verify(Base64.toBase64String(sm2)));
		assertEquals(Fixtures.SM2_CERT, verifier.getSignerCert());

		// the static form runs on its own object and tells RSA from SM2 by the SignerInfo
		Object[][] cases = { { rsa, "1.2.840.113549.1.7.1", Fixtures.RSA_CERT },
				{ sm2, "1.2.156.10197.6.1.4.2.1", Fixtures.SM2_CERT } };
		for (Object[] c : cases) {
			SignerInfo info = first((byte[]) c[0]).toASN1Structure();
			List<X509Certificate> certs = Arrays.asList((X509Certificate) c[2]);
			CMSSignedData rebuilt = new CMSSignedData(PKCS7Signature.buildCMSSignedData(DATA, info, certs).getEncoded());
			assertEquals(c[1], rebuilt.getSignedContentTypeOID());
			assertTrue(verify(rebuilt.getEncoded()));
			// The same SignerInfo around different bytes must fail, so the content digest is
			// checked.
			assertFalse(verify(PKCS7Signature.buildCMSSignedData("other".getBytes(), info, certs).getEncoded()));
		}

		byte[] byCa = signer(Fixtures.RSA_CA_KEY.getPrivate(), Fixtures.RSA_CA).sign();
		// Two single-signer messages merge into one with 2 SignerInfos that must still pass
		// verify.
		CMSSignedData merged = new PKCS7Signature().mergePkcs7(Arrays.asList(rsa, byCa), true);
		assertEquals(2, merged.getSignerInfos().size());
		assertTrue(verify(merged.getEncoded()));
	}

	@Test
	public void chainCertAttributesAreSignedAndChecked() throws Exception {
		PKCS7Signature signer = signer(Fixtures.SM2_KEY.getBCECPrivateKey(), Fixtures.SM2_CERT);
		signer.setChainCertPKCS7(true);
		signer.setChainCertAttributes(attributes((byte) 0x11));
		// Attributes are set before pkcs7ChainCert, so the 0x11 nonce goes into the signed
		// message.
		String chain = Base64.toBase64String(signer.pkcs7ChainCert().getEncoded());
		for (byte nonce : new byte[] { 0x11, 0x22 }) {
			PKCS7Signature verifier = new PKCS7Signature();
			verifier.setChainCertPKCS7(true);
			verifier.setChainCertAttributes(attributes(nonce));
			// Only the verifier given nonce 0x11 accepts; 0x22 gives false rather than an
			// exception.
			assertEquals(nonce == 0x11, verifier.verify(chain));
		}
	}

	private static Map<String, Object> attributes(byte nonce) {
		Map<String, Object> attributes = new HashMap<String, Object>();
		byte[] value = new byte[32];
		Arrays.fill(value, nonce);
		attributes.put("nonce", value);
		attributes.put("extKeyUsage", new String[] { "1.3.6.1.5.5.7.3.2" });
		// Validity runs one hour (3600000 ms) either side of now, so the window holds when verify
		// runs.
		attributes.put("notBefore", new Date(System.currentTimeMillis() - 3600000));
		attributes.put("notAfter", new Date(System.currentTimeMillis() + 3600000));
		return attributes;
	}

	private static PKCS7Signature signer(PrivateKey key, X509Certificate... chain) {
		PKCS7Signature signer = new PKCS7Signature();
		signer.initSign(key);
		signer.addSigner(chain[0]);
		// subList(1, length) is empty when only one certificate is given, so addCertificates then
		// gets an empty list.
		List<X509Certificate> rest = Arrays.asList(chain).subList(1, chain.length);
		signer.addCertificates(rest);
		signer.update(DATA);
		return signer;
	}

	private static SignerInformation first(byte[] pkcs7) throws Exception {
		return new CMSSignedData(pkcs7).getSignerInfos().getSigners().iterator().next();
	}

	private static boolean verify(byte[] pkcs7) throws SignatureException {
		return new PKCS7Signature().verify(Base64.toBase64String(pkcs7));
	}
}
