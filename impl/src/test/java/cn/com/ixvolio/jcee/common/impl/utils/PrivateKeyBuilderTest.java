/*
 * Checks that PrivateKeyBuilder turns PKCS#8 bytes, or their Base64 text, back into working keys.
 * RSA keys must re-encode unchanged. SM2 keys must come back as SparkECPrivateKey pairs whose
 * private scalar and public point match the source and which can sign and verify.
 */
package cn.com.ixvolio.jcee.common.impl.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.ixvolio.jcee.common.impl.Fixtures;
import cn.com.ixvolio.jcee.common.impl.Fixtures.Party;
import cn.com.ixvolio.jcee.common.impl.identifier.SparkAlgorithmIdentifier;
import cn.com.ixvolio.jcee.common.impl.key.SparkECPrivateKey;

import java.math.BigInteger;
import java.security.PrivateKey;

import org.junit.Test;
import org.spongycastle.asn1.gm.GMObjectIdentifiers;
import org.spongycastle.asn1.pkcs.PrivateKeyInfo;
import org.spongycastle.asn1.sec.ECPrivateKey;
import org.spongycastle.util.encoders.Base64;

public class PrivateKeyBuilderTest {

	@Test
	public void rsaKeyIsBuiltFromPkcs8() throws Exception {
		byte[] pkcs8 = Fixtures.party(false, "rsa", null).priv.getEncoded();
		for (PrivateKey key : new PrivateKey[] { PrivateKeyBuilder.buildPrivateKey(pkcs8),
				PrivateKeyBuilder.buildPrivateKey(Base64.toBase64String(pkcs8)) }) {
			assertEquals("RSA", key.getAlgorithm());
			assertArrayEquals(pkcs8, key.getEncoded());
		}
	}

	@Test
	public void sm2KeyPairIsBuiltFromPkcs8WithAndWithoutPublicKey() throws Exception {
		Party p = Fixtures.party(true, "sm2", null);
		BigInteger d = p.sm2.getBCECPrivateKey().getD();
		// This PKCS#8 wraps an ECPrivateKey holding only the 256-bit scalar d and the curve OID,
		// with no public key field, so the builder must derive the public point from d itself.
		byte[] withoutPublicKey = new PrivateKeyInfo(SparkAlgorithmIdentifier.SM2_PUBLIC_KEY_ALGORITHM,
				new ECPrivateKey(256, d, GMObjectIdentifiers.sm2p256v1)).getEncoded();
		SparkECPrivateKey[] keys = { PrivateKeyBuilder.buildSparkECPrivateKey(withoutPublicKey),
				PrivateKeyBuilder.buildSparkECPrivateKey(p.sm2.getSM2BCPrivateKey().getEncoded()),
				PrivateKeyBuilder.buildSparkECPrivateKey(Base64.toBase64String(p.priv.getEncoded())) };
		byte[] data = "data".getBytes();
		// Each of the three sources must yield the same d and Q: the bare scalar, the
		// SM2BCPrivateKey encoding and the Base64 of the party's key. A signature made with each
		// rebuilt pair must also verify under its own public half.
		for (SparkECPrivateKey key : keys) {
			assertEquals(d, key.getECPrivateKey().getD());
			assertEquals(p.sm2.getSM2BCPublicKey().getQ(), key.getECPublicKey().getQ());
			byte[] sig = Fixtures.sign(key.getECPrivateKey(), key.getECPublicKey(), data);
			assertTrue(Fixtures.verify("ECDSASM2withSM3", key.getECPublicKey(), data, sig));
		}
	}
}
