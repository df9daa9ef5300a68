/*
 * JUnit tests of SparkSignature for SM2 and RSA. They cover signing and verifying with user IDs,
 * agreement with spongycastle's SM2Signer, and digestSign over a precomputed SM3 hash. They also
 * cover verification against a certificate and a real self-signed SM2 certificate. Each test gets
 * freshly generated keys and certificates from Fixtures.
 */
package cn.com.ixvolio.jcee.common.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.ixvolio.jcee.common.impl.Fixtures.Party;
import cn.com.ixvolio.jcee.common.impl.key.ECDomainParametersHelper;
import cn.com.ixvolio.jcee.common.impl.utils.CertificateConverter;
import cn.com.ixvolio.jcee.common.impl.utils.TestBjcaSignature;
import cn.com.ixvolio.jcee.common.impl.x509.SM2X509Certificate;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

import org.junit.Test;
import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.crypto.params.ECPrivateKeyParameters;
import org.spongycastle.crypto.params.ECPublicKeyParameters;
import org.spongycastle.crypto.params.ParametersWithID;
import org.spongycastle.crypto.signers.SM2Signer;

public class SparkSignatureTest {

	static final String SM2 = "ECDSASM2withSM3";

	static final byte[] DATA = "message to sign".getBytes();

	@Test
	public void sm2SignsAndVerifiesWithUserIdAndFailsOnChangedByte() throws Exception {
		Party p = Fixtures.party(true, "s", null);
		byte[] sig = Fixtures.sign(p.priv, p.sm2.getSM2BCPublicKey(), DATA);
		// Signed with the SM2BCPublicKey and verified with the BCECPublicKey view of the same
		// pair, so both key forms are accepted.
		assertTrue(Fixtures.verify(SM2, p.sm2.getBCECPublicKey(), DATA, sig));
		byte[] changed = DATA.clone();
		// Flips the low bit of byte 3, turning 's' (0x73) into 'r' (0x72).
		changed[3] ^= 1;
		assertFalse(Fixtures.verify(SM2, p.pub, changed, sig));

		// sign() without the public key derives it from the private key
		SparkSignature s = SparkSignature.getInstance(SM2);
		s.initSign(p.priv);
		s.initUserID("alice@example.com");
		s.update(DATA);
		sig = s.sign();
		// The user ID enters the signed hash, so a verifier that sets none gets a different hash
		// and rejects the signature.
		assertFalse(Fixtures.verify(SM2, p.pub, DATA, sig));
		s = SparkSignature.getInstance(SM2);
		s.initVerify(p.pub);
		s.initUserID("bob@example.com");
		s.update(DATA);
		// A different user ID must fail as well.
		assertFalse(s.verify(sig));
		s.initUserID("alice@example.com");
		// DATA is fed again. The pass below relies on the failed verify having cleared the earlier
		// input, and on initUserID taking effect after initVerify.
		s.update(DATA);
		assertTrue(s.verify(sig));
	}

	@Test
	public void sm2AgreesWithSpongyCastleSM2SignerAndDigestSign() throws Exception {
		Party p = Fixtures.party(true, "s", null);
		// SM2Signer gets this 16-byte ID explicitly. The first check passing shows that
		// Fixtures.sign, which sets no user ID, signs with the same ID.
		byte[] id = "1234567812345678".getBytes();
		SM2Signer sc = new SM2Signer();
		sc.init(false, new ParametersWithID(new ECPublicKeyParameters(p.sm2.getSM2BCPublicKey().getQ(),
				ECDomainParametersHelper.getECDomainParameters()), id));
		// The SM2 signature is a DER SEQUENCE of two INTEGERs, r and s. It is unpacked here for
		// SM2Signer and packed the same way below.
		ASN1Sequence rs = ASN1Sequence.getInstance(Fixtures.sign(p.priv, p.sm2.getSM2BCPublicKey(), DATA));
		assertTrue(sc.verifySignature(DATA, ASN1Integer.getInstance(rs.getObjectAt(0)).getValue(),
				ASN1Integer.getInstance(rs.getObjectAt(1)).getValue()));

		sc.init(true, new ParametersWithID(new ECPrivateKeyParameters(p.sm2.getBCECPrivateKey().getD(),
				ECDomainParametersHelper.getECDomainParameters()), id));
		BigInteger[] v = sc.generateSignature(DATA);
		byte[] sig = new DERSequence(new ASN1Encodable[] { new ASN1Integer(v[0]), new ASN1Integer(v[1]) })
				.getEncoded();
		assertTrue(Fixtures.verify(SM2, p.pub, DATA, sig));

		// digestSign signs SM3(Z||M) as given
		SparkMessageDigest md = SparkMessageDigest.getInstance("SM3");
		// initPublicKey makes the digest include the value computed from this public key, so the
		// hash equals what verification recomputes from the raw DATA.
		md.initPublicKey(p.sm2.getSM2BCPublicKey().getQ());
		SparkSignature s = SparkSignature.getInstance(SM2);
		s.initSign(p.priv);
		s.update(md.digest(DATA));
		assertTrue(Fixtures.verify(SM2, p.pub, DATA, s.digestSign()));
	}

	@Test
	public void rsaSignsAndVerifies() throws Exception {
		Party p = Fixtures.party(false, "r", null);
		byte[] sig = Fixtures.sign(p.priv, null, DATA);
		assertTrue(Fixtures.verify("SHA1withRSA", p.pub, DATA, sig));
		SparkSignature s = SparkSignature.getInstance("SHA1withRSA");
		// Verifying against the certificate uses its RSA key. Changing the last byte from 'n' to
		// 'N' must make verification fail.
		s.initVerify(p.cert);
		s.update("message to sigN".getBytes());
		assertFalse(s.verify(sig));
	}

	@Test
	public void realSm2CertificateVerifiesWithItsOwnKey() throws Exception {
		X509Certificate cert = CertificateConverter.fromBase64(Fixtures.LOCAL_CERT);
		// Parsing the SM2 certificate yields the project's SM2 certificate type.
		assertTrue(cert instanceof SM2X509Certificate);
		SparkSignature s = SparkSignature.getInstance(SM2);
		s.initVerify(cert);
		s.update(cert.getTBSCertificate());
		// The signature over the TBS bytes is checked directly here, then again through the
		// certificate's own verify.
		assertTrue(s.verify(cert.getSignature()));
		cert.verify(cert.getPublicKey());
		try {
			cert.verify(Fixtures.party(true, "other", null).pub);
			// AssertionError is not a SignatureException, so it escapes the catch and fails the
			// test if another key verifies.
			throw new AssertionError("verified with another key");
		} catch (java.security.SignatureException expected) {
		}
	}

	@Test
	public void bjcaMainPrintsItsResult() throws Exception {
		// Only the form of the output is checked: main must print true or false, and either value
		// passes.
		assertTrue(Fixtures.runMain(TestBjcaSignature.class).trim().matches("true|false"));
	}
}
