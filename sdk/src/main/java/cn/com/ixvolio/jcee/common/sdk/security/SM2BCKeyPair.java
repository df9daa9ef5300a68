/*
 * Wraps the impl-package SM2BCKeyPair and forwards each getter to it, exposing the private and
 * public keys in both SM2BC and BCEC forms.
 */
package cn.com.ixvolio.jcee.common.sdk.security;

import cn.com.ixvolio.jcee.common.impl.asn1.SM2BCPrivateKey;
import cn.com.ixvolio.jcee.common.impl.key.SM2BCPublicKey;

import java.io.IOException;

import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.spongycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;

public class SM2BCKeyPair {
	private cn.com.ixvolio.jcee.common.impl.security.SM2BCKeyPair keyPair = null;

	/**
	 * Any IOException from the wrapped constructor propagates, so no partly built wrapper is
	 * returned; every getter reads the field set here.
	 */
	public SM2BCKeyPair(AsymmetricCipherKeyPair keyPair) throws IOException {
		this.keyPair = new cn.com.ixvolio.jcee.common.impl.security.SM2BCKeyPair(keyPair);
	}

	public SM2BCPrivateKey getSM2BCPrivateKey() {
		return this.keyPair.getSM2BCPrivateKey();
	}

	public SM2BCPublicKey getSM2BCPublicKey() {
		return this.keyPair.getSM2BCPublicKey();
	}

	public BCECPublicKey getBCECPublicKey() {
		return this.keyPair.getBCECPublicKey();
	}

	public BCECPrivateKey getBCECPrivateKey() {
		return this.keyPair.getBCECPrivateKey();
	}
}
