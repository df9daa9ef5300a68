/*
 * Wraps one generated key pair in four key objects, all built once in the constructor. Two are
 * spongycastle JCE public and private keys; the other two are the library's own SM2 public and
 * private key types, derived from them.
 */
package cn.com.ixvolio.jcee.common.impl.security;

import cn.com.ixvolio.jcee.common.impl.asn1.SM2BCPrivateKey;
import cn.com.ixvolio.jcee.common.impl.key.ECDomainParametersHelper;
import cn.com.ixvolio.jcee.common.impl.key.SM2BCPublicKey;

import java.io.IOException;

import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.params.ECPrivateKeyParameters;
import org.spongycastle.crypto.params.ECPublicKeyParameters;
import org.spongycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.spongycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * 一个SM2密钥对的四种表示。
 */
public class SM2BCKeyPair {

	private final BCECPublicKey bcecPublicKey;

	private final BCECPrivateKey bcecPrivateKey;

	private final SM2BCPublicKey sm2BCPublicKey;

	private final SM2BCPrivateKey sm2BCPrivateKey;

	public SM2BCKeyPair(AsymmetricCipherKeyPair keyPair) throws IOException {
		// The pair must hold EC key parameters, such as the output of ECKeyPairGenerator; any
		// other key type fails the casts with ClassCastException.
		ECPublicKeyParameters publicKeyParameters = (ECPublicKeyParameters) keyPair.getPublic();
		bcecPublicKey = new BCECPublicKey("SM2", publicKeyParameters, ECDomainParametersHelper.getECParameterSpec(),
				BouncyCastleProvider.CONFIGURATION);
		// The private key is built after the public key because it takes that key as an argument.
		bcecPrivateKey = new BCECPrivateKey("SM2", (ECPrivateKeyParameters) keyPair.getPrivate(), bcecPublicKey,
				ECDomainParametersHelper.getECParameterSpec(), BouncyCastleProvider.CONFIGURATION);
		sm2BCPublicKey = new SM2BCPublicKey(publicKeyParameters.getQ());
		// Reuses the two JCE keys built above, so the order in which these fields are assigned
		// matters.
		sm2BCPrivateKey = new SM2BCPrivateKey(bcecPrivateKey, bcecPublicKey);
	}

	public SM2BCPrivateKey getSM2BCPrivateKey() {
		return sm2BCPrivateKey;
	}

	public SM2BCPublicKey getSM2BCPublicKey() {
		return sm2BCPublicKey;
	}

	public BCECPublicKey getBCECPublicKey() {
		return bcecPublicKey;
	}

	public BCECPrivateKey getBCECPrivateKey() {
		return bcecPrivateKey;
	}
}
