/*
 * Generates a fresh SM2 key pair with spongycastle's low-level EC generator over the shared SM2
 * domain parameters.
 */
package cn.com.ixvolio.jcee.common.impl.security;

import cn.com.ixvolio.jcee.common.impl.key.ECDomainParametersHelper;

import java.security.SecureRandom;

import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.params.ECKeyGenerationParameters;

/**
 * 生成SM2曲线上的密钥对, 其公钥、私钥分别为ECPublicKeyParameters、ECPrivateKeyParameters。
 */
public class ECKeyPairGenerator {

	public static AsymmetricCipherKeyPair generateKeyPair() {
		org.spongycastle.crypto.generators.ECKeyPairGenerator generator = new org.spongycastle.crypto.generators.ECKeyPairGenerator();
		// A new SecureRandom is created on every call, so calls share no random state.
		generator.init(new ECKeyGenerationParameters(ECDomainParametersHelper.getECDomainParameters(),
				new SecureRandom()));
		return generator.generateKeyPair();
	}
}
