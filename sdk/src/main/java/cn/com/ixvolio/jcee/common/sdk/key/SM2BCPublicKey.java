/*
 * Exposes an SM2 public key as a spongycastle ECPublicKey. It builds the key from either a curve
 * point or encoded bytes, and it answers every interface getter by forwarding to one wrapped impl
 * key created in the constructor.
 */
package cn.com.ixvolio.jcee.common.sdk.key;

import java.security.InvalidKeyException;

import org.spongycastle.jce.interfaces.ECPublicKey;
import org.spongycastle.jce.spec.ECParameterSpec;
import org.spongycastle.math.ec.ECPoint;

public class SM2BCPublicKey implements ECPublicKey {
	private cn.com.ixvolio.jcee.common.impl.key.SM2BCPublicKey sm2BCPublicKey;

	public SM2BCPublicKey(final ECPoint ecPoint) {
		this.sm2BCPublicKey = new cn.com.ixvolio.jcee.common.impl.key.SM2BCPublicKey(ecPoint);
	}

	/**
	 * When the impl rejects the bytes, InvalidKeyException reaches the caller and no wrapper
	 * object is created.
	 */
	public SM2BCPublicKey(final byte[] publicKey) throws InvalidKeyException {
		this.sm2BCPublicKey = new cn.com.ixvolio.jcee.common.impl.key.SM2BCPublicKey(publicKey);
	}

	public String getAlgorithm() {
		return this.sm2BCPublicKey.getAlgorithm();
	}

	public byte[] getEncoded() {
		return this.sm2BCPublicKey.getEncoded();
	}

	public String getFormat() {
		return this.sm2BCPublicKey.getFormat();
	}

	/**
	 * getParams and getParameters both come from the interfaces and both forward to the matching
	 * method on the wrapped key.
	 */
	public ECParameterSpec getParams() {
		return this.sm2BCPublicKey.getParams();
	}

	public ECPoint getQ() {
		return this.sm2BCPublicKey.getQ();
	}

	public ECParameterSpec getParameters() {
		return this.sm2BCPublicKey.getParameters();
	}
}
