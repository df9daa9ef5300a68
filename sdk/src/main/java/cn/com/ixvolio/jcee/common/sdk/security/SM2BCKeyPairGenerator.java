/*
 * Produces an SM2 key pair by generating an elliptic-curve key pair and wrapping it in
 * SM2BCKeyPair.
 */
package cn.com.ixvolio.jcee.common.sdk.security;

import java.io.IOException;


/**
 * SM2密钥对生成器。
 * 
 */
public class SM2BCKeyPairGenerator {
	/**
	 * 生成SM2密钥对。
	 * 
	 * @return SM2非对称密钥对。
	 */
	public static SM2BCKeyPair generateKeyPair() throws IOException {
		return new SM2BCKeyPair(ECKeyPairGenerator.generateKeyPair());
	}
}
