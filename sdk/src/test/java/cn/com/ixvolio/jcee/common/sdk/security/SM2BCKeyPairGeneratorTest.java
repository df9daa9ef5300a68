/*
 * Generates an SM2 key pair and checks that its BC and SM2BC views are one key. A signature made
 * with the BC private key verifies with the SM2BC public key and through Fixtures.sm2Verify. The
 * SM2BC private key's encoding parses back to the same D and Q.
 */
package cn.com.ixvolio.jcee.common.sdk.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.ixvolio.jcee.common.impl.key.SparkECPrivateKey;
import cn.com.ixvolio.jcee.common.sdk.Fixtures;
import cn.com.ixvolio.jcee.common.sdk.SparkSignature;
import cn.com.ixvolio.jcee.common.sdk.utils.PrivateKeyBuilder;

import org.junit.Test;

public class SM2BCKeyPairGeneratorTest {

	@Test
	public void fourViewsAreOneKey() throws Exception {
		SM2BCKeyPair key = SM2BCKeyPairGenerator.generateKeyPair();
		byte[] message = "four views".getBytes();
		SparkSignature signature = SparkSignature.getInstance("ECDSASM2withSM3");
		signature.initSign(key.getBCECPrivateKey());
		signature.update(message);
		// The public key passed to sign is the BC view, not the SM2BC one used to verify.
		byte[] signed = signature.sign(key.getBCECPublicKey());
		signature.initVerify(key.getSM2BCPublicKey());
		signature.update(message);
		assertTrue(signature.verify(signed));
		assertTrue(Fixtures.sm2Verify(key, "1234567812345678", message, signed));

		SparkECPrivateKey parsed = PrivateKeyBuilder.buildSparkECPrivateKey(key.getSM2BCPrivateKey().getEncoded());
		assertEquals(key.getBCECPrivateKey().getD(), parsed.getECPrivateKey().getD());
		assertEquals(key.getSM2BCPublicKey().getQ(), parsed.getECPublicKey().getQ());
	}
}
