/*
 * Holds an SM2 key pair as two spongycastle EC keys. Each setter only stores the reference, so a
 * getter returns null until its setter runs, and nothing checks that the two keys belong together.
 */
package cn.com.ixvolio.jcee.common.impl.key;

import org.spongycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.spongycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;

/**
 * SM2密钥对: 私钥及其对应的公钥。
 */
public class SparkECPrivateKey {

	private BCECPublicKey ecPublicKey;

	private BCECPrivateKey ecPrivateKey;

	public BCECPublicKey getECPublicKey() {
		return ecPublicKey;
	}

	public void setECPublicKey(BCECPublicKey ecPublicKey) {
		this.ecPublicKey = ecPublicKey;
	}

	public BCECPrivateKey getECPrivateKey() {
		return ecPrivateKey;
	}

	public void setECPrivateKey(BCECPrivateKey ecPrivateKey) {
		this.ecPrivateKey = ecPrivateKey;
	}
}
