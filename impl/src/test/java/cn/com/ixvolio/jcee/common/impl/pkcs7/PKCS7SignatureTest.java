/*
 * Tests PKCS7Signature with SM2 and RSA signers. The helpers signer() and verify() prepare signing
 * with a private key and certificate, and verification of attached or detached, plain or
 * chain-cert signed data. One test covers attached and detached signatures, signing through a
 * ContentSigner, tampering, a signature over the wrong bytes and merging two signatures. The other
 * builds chain-cert signatures over a PrivilegeInfoContent with a nonce, usages, validity and an
 * authority flag, then reads them back through getP7Infos and getEndorseDataFromPkcs7.
 */
package cn.com.ixvolio.jcee.common.impl.pkcs7;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.ixvolio.jcee.common.impl.Fixtures;
import cn.com.ixvolio.jcee.common.impl.Fixtures.Party;
import cn.com.ixvolio.jcee.common.impl.asn1.chaincert.EndorseData;
import cn.com.ixvolio.jcee.common.impl.asn1.chaincert.PrivilegeInfoContent;
import cn.com.ixvolio.jcee.common.impl.utils.CertificateConverter;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.CMSSignedDataGenerator;
import org.spongycastle.jce.interfaces.ECPublicKey;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.util.encoders.Base64;

public class PKCS7SignatureTest {

	static final byte[] DATA = "the content that is signed".getBytes();

	/**
	 * initSign, addSigner and update, in this order, prepare one signer over the content; the
	 * caller then chooses how to sign.
	 */
	static PKCS7Signature signer(Party p, byte[] content) {
		PKCS7Signature s = new PKCS7Signature();
		s.initSign(p.priv);
		s.addSigner(p.cert);
		s.update(content);
		return s;
	}

	/**
	 * Null chainAttributes selects plain verification. Null detachedData means the content is
	 * inside p7, and only then is the second verify argument true.
	 */
	static boolean verify(byte[] p7, byte[] detachedData, Map<String, Object> chainAttributes) throws Exception {
		PKCS7Signature v = new PKCS7Signature();
		v.setChainCertPKCS7(chainAttributes != null);
		v.setChainCertAttributes(chainAttributes);
		v.update(detachedData);
		return v.verify(Base64.toBase64String(p7), detachedData == null);
	}

	@Test
	public void signedDataSignsVerifiesAndMerges() throws Exception {
		for (boolean sm2 : new boolean[] { true, false }) {
			Party a = Fixtures.party(sm2, "a", null);
			Party b = Fixtures.party(sm2, "b", null);
			byte[] attached = signer(a, DATA).sign(true);
			byte[] detached = signer(a, DATA).sign(false);
			// Signs through the party's ContentSigner: SM3withSM2 for SM2, SHA1withRSA for RSA.
			byte[] byContentSigner = signer(b, DATA).pkcs7Sign(b.signer(), true).getEncoded();

			PKCS7Signature v = new PKCS7Signature();
			// Verifying attached data also leaves the signer certificate and the content readable
			// from v.
			assertTrue(v.verify(Base64.toBase64String(attached)));
			assertEquals(a.cert, v.getSignerCert());
			assertArrayEquals(DATA, v.getPrimaryContent());
			assertTrue(verify(detached, DATA, null));
			// The detached signature must not verify other content.
			assertFalse(verify(detached, "another content".getBytes(), null));
			byte[] tampered = attached.clone();
			// Flips a bit in the fourth byte of the embedded content. The content is located by
			// searching for DATA in the encoding.
			tampered[indexOf(tampered, DATA) + 3] ^= 1;
			assertFalse(verify(tampered, null, null));
			assertTrue(verify(byContentSigner, null, null));
			// a signature by the right key over other bytes than the signed attributes
			ContentSigner off = a.signer();
			// One byte written before pkcs7Sign writes the signed attributes makes the signature
			// cover other bytes than the ones the verifier recomputes.
			off.getOutputStream().write(1);
			assertFalse(verify(signer(a, DATA).pkcs7Sign(off, true).getEncoded(), null, null));

			// Merging a's attached signature with b's yields one signed data with both signer
			// infos, and the whole must verify.
			CMSSignedData merged = new PKCS7Signature().mergePkcs7(Arrays.asList(attached, byContentSigner), true);
			assertEquals(2, merged.getSignerInfos().size());
			assertTrue(verify(merged.getEncoded(), null, null));
		}
		// signed data without any signer is not a valid signature
		assertFalse(verify(new CMSSignedDataGenerator().generate(new CMSProcessableByteArray(DATA), true).getEncoded(),
				null, null));
	}

	@Test
	public void chainCertPkcs7CarriesPrivilegeAndAttributes() throws Exception {
		byte[] nonce = new byte[32];
		Arrays.fill(nonce, (byte) 0xA5);
		nonce[0] = 0x35; // stored as new BigInteger(nonce): a positive 32-byte value reads back whole
		// Drops the milliseconds so the dates compare equal after being encoded and read back.
		long now = System.currentTimeMillis() / 1000 * 1000;
		// Two extended key usages; a verifier that names only one of them must reject the
		// signature.
		String[] usages = { "1.2.156.112620.2.1.2.9.30.4.1", "1.2.156.112620.2.1.2.9.30.4.2" };
		Map<String, Object> attributes = new HashMap<String, Object>();
		attributes.put("nonce", nonce);
		attributes.put("extKeyUsage", usages);
		attributes.put("notBefore", new Date(now - 3600000L));
		attributes.put("notAfter", new Date(now + 86400000L));
		attributes.put("authKey", Boolean.TRUE);
		Map<String, Object> officer = new HashMap<String, Object>();
		officer.put("tag", "1");
		officer.put("value", "军字第123号");
		Map<String, Object> code = new HashMap<String, Object>();
		code.put("tag", "1");
		code.put("value", officer);
		// DATA is 26 bytes long; its first 20 form the key identifier.
		byte[] ski = Arrays.copyOf(DATA, 20);
		byte[] content = new PrivilegeInfoContent("王小明", code, ski).getEncoded();

		for (boolean sm2 : new boolean[] { true, false }) {
			final Party p = Fixtures.party(sm2, "endorser", null);
			// With byCallBack false the private key from initSign signs; with true the bytes go to
			// the callback instead.
			for (boolean byCallBack : new boolean[] { false, true }) {
				PKCS7Signature s = signer(p, content);
				s.setChainCertPKCS7(true);
				s.setChainCertAttributes(attributes);
				byte[] p7 = (byCallBack ? s.pkcs7ChainCert(new ChainCertCallBack() {
					public byte[] getSignature(byte[] toBeSigned, String signerCertBase64) {
						try {
							PublicKey key = CertificateConverter.fromBase64(signerCertBase64).getPublicKey();
							// The key in the signer certificate decides the algorithm: an EC key
							// makes Fixtures.sign use SM2, any other key passes null and gets
							// SHA1withRSA.
							return Fixtures.sign(p.priv, key instanceof ECPublicKey ? (ECPublicKey) key : null,
									toBeSigned);
						} catch (Exception e) {
							throw new IllegalStateException(e);
						}
					}
				}) : s.pkcs7ChainCert()).getEncoded();

				assertTrue(verify(p7, null, attributes));
				// Shallow copies that change one key each, so every rejection comes from that
				// attribute alone.
				Map<String, Object> other = new HashMap<String, Object>(attributes);
				// copyOf pads the 26 DATA bytes with six zeros to the 32-byte nonce length, so
				// only the value differs.
				other.put("nonce", Arrays.copyOf(DATA, 32));
				assertFalse(verify(p7, null, other));
				other = new HashMap<String, Object>(attributes);
				other.put("extKeyUsage", new String[] { usages[0] });
				assertFalse(verify(p7, null, other));
				other.put("extKeyUsage", new String[] { usages[1] });
				assertFalse(verify(p7, null, other));

				String b64 = Base64.toBase64String(p7);
				// One signer gives one info map, carrying the nonce, the signer certificate and
				// the Base64 privilege content.
				List<Map<String, Object>> infos = PKCS7Signature.getP7Infos(b64, true);
				assertEquals(1, infos.size());
				assertArrayEquals(nonce, (byte[]) infos.get(0).get("nonce"));
				assertEquals(p.cert, infos.get(0).get("certificate"));
				assertEquals(Base64.toBase64String(content), infos.get(0).get("privilege"));
				EndorseData e = PKCS7Signature.getEndorseDataFromPkcs7(b64).get(0);
				assertArrayEquals(nonce, e.getNonce());
				assertArrayEquals(usages, e.getSelectOids());
				assertEquals("王小明", e.getApplyName());
				// The apply type and the ID number type are the outer and inner tags of the code
				// map, both 1.
				assertEquals(1, e.getApplyType());
				assertEquals(1, e.getIdNoType());
				assertEquals("军字第123号", e.getIdNo());
				assertEquals(attributes.get("notBefore"), e.getBeforeTime());
				assertEquals(attributes.get("notAfter"), e.getAfterTime());
				// The key identifier comes back as its DER OCTET STRING encoding, not as the raw
				// 20 bytes.
				assertArrayEquals(new DEROctetString(ski).getEncoded(), e.getSubjectKeyIdentifie());
			}
		}
		// nonces whose integer is shorter than 32 bytes: a leading zero, and a redundant leading 0xFF
		Party p = Fixtures.party(true, "endorser", null);
		// nonce is the same array that attributes holds, so each change to nonce[0] also changes
		// the map used to sign and to verify.
		for (byte first : new byte[] { 0, (byte) 0xFF }) {
			// With 0xFF first and 0xA5 next, the two's-complement integer needs only 31 bytes, yet
			// the read-back must still return all 32.
			nonce[0] = first;
			PKCS7Signature s = signer(p, content);
			s.setChainCertPKCS7(true);
			s.setChainCertAttributes(attributes);
			byte[] p7 = s.pkcs7ChainCert().getEncoded();
			assertTrue(verify(p7, null, attributes));
			assertArrayEquals(nonce, (byte[]) PKCS7Signature.getP7Infos(Base64.toBase64String(p7), true).get(0).get("nonce"));
		}
	}

	static int indexOf(byte[] in, byte[] part) {
		// ISO-8859-1 maps each byte to exactly one char, so the string index equals the byte
		// index; -1 means not found.
		return new String(in, StandardCharsets.ISO_8859_1).indexOf(new String(part, StandardCharsets.ISO_8859_1));
	}
}
