/*
 * Produces PKCS#1 signatures for the algorithm named at construction. All signing state sits in
 * one wrapped impl instance, so the initSign and update calls made on a wrapper feed its later
 * sign() call.
 */
package cn.com.ixvolio.jcee.common.sdk.pkcs1;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;

public class PKCS1Signature {
	private cn.com.ixvolio.jcee.common.impl.pkcs1.PKCS1Signature pkcs1Signature;

	/**
	 * NoSuchAlgorithmException comes from the impl constructor when the algorithm name is not
	 * accepted.
	 */
	public PKCS1Signature(final String algorithm) throws NoSuchAlgorithmException {
		this.pkcs1Signature = new cn.com.ixvolio.jcee.common.impl.pkcs1.PKCS1Signature(algorithm);
	}

	public void initSign(final PrivateKey privateKey) {
		this.pkcs1Signature.initSign(privateKey);
	}

	public void update(final byte[] data) throws IOException {
		this.pkcs1Signature.update(data);
	}

	public byte[] sign() throws InvalidKeyException, SignatureException {
		return this.pkcs1Signature.sign();
	}

	/**
	 * One-shot form: the data is passed straight to the impl sign rather than through update.
	 */
	public byte[] sign(final byte[] data) throws InvalidKeyException, SignatureException {
		return this.pkcs1Signature.sign(data);
	}
}
