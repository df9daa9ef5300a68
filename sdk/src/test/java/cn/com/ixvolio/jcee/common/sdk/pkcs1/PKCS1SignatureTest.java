/*
 * Checks that PKCS1Signature output verifies under the standard JCA SHA256withRSA verifier with
 * the matching public key, both after two update calls plus sign() and from a single sign(byte[])
 * call.
 */
package cn.com.ixvolio.jcee.common.sdk.pkcs1;

import static org.junit.Assert.assertTrue;

import cn.com.ixvolio.jcee.common.sdk.Fixtures;

import java.security.Signature;

import org.junit.Test;

public class PKCS1SignatureTest {

	@Test
	public void signaturesVerifyWithTheJca() throws Exception {
		PKCS1Signature signer = new PKCS1Signature("SHA256withRSA");
		signer.initSign(Fixtures.RSA_KEY.getPrivate());
		signer.update("part one, ".getBytes());
		signer.update("part two".getBytes());
		assertTrue(verify(signer.sign(), "part one, part two"));
		// This one-shot sign comes right after sign(), so it passes only if that call left no
		// earlier bytes in the digest.
		assertTrue(verify(signer.sign("one shot".getBytes()), "one shot"));
	}

	private static boolean verify(byte[] signature, String data) throws Exception {
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(Fixtures.RSA_KEY.getPublic());
		verifier.update(data.getBytes());
		return verifier.verify(signature);
	}
}
