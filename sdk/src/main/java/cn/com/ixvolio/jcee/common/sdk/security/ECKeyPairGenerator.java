/*
 * Exposes elliptic-curve key pair generation by delegating to the same-named class in the impl
 * security package.
 */
package cn.com.ixvolio.jcee.common.sdk.security;

import org.spongycastle.crypto.AsymmetricCipherKeyPair;

/**
 * 椭圆曲线密钥对生成工具。
 */
public class ECKeyPairGenerator {
	
	/**
	 * 生成椭圆曲线密钥对。
	 * @return 椭圆曲线密钥对。
	 */
    public static AsymmetricCipherKeyPair generateKeyPair() {
    	return cn.com.ixvolio.jcee.common.impl.security.ECKeyPairGenerator.generateKeyPair();
    }

}
