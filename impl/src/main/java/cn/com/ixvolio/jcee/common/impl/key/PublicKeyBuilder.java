/*
 * Builds a BouncyCastle EC public key on the SM2 curve from the point held by an SM2BCPublicKey,
 * using the shared SM2 curve parameters.
 */
package cn.com.ixvolio.jcee.common.impl.key;

import org.spongycastle.crypto.params.ECPublicKeyParameters;
import org.spongycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * 由SM2公钥创建SM2曲线上的BCECPublicKey。
 */
public final class PublicKeyBuilder {

	public static BCECPublicKey buildBCECPublicKey(SM2BCPublicKey sm2BCPublicKey) {
		ECPublicKeyParameters ecPublicKeyParameters = new ECPublicKeyParameters(sm2BCPublicKey.getQ(),
				ECDomainParametersHelper.getECDomainParameters());
		// The curve OID is given as the algorithm name, and the named parameter spec goes with the
		// key.
		return new BCECPublicKey("1.2.156.10197.1.301", ecPublicKeyParameters,
				ECDomainParametersHelper.getECParameterSpec(), BouncyCastleProvider.CONFIGURATION);
	}
}
