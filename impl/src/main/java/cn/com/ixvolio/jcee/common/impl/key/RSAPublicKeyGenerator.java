/*
 * Decodes an X.509 SubjectPublicKeyInfo RSA public key through a JCA KeyFactory from a given or
 * default provider.
 */
package cn.com.ixvolio.jcee.common.impl.key;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

/**
 * 由X.509 SubjectPublicKeyInfo格式DER编码的RSA公钥创建java.security.PublicKey。
 */
public final class RSAPublicKeyGenerator {

	/**
	 * @param binaryKeyValue
	 *            SubjectPublicKeyInfo格式DER编码的公钥
	 * @param provider
	 *            JCE提供者名称, 为null时由JCA选择
	 * @return 公钥
	 * @throws InvalidKeyException
	 */
	public static PublicKey buildPublicKey(byte[] binaryKeyValue, String provider) throws InvalidKeyException {
		try {
			KeyFactory keyFactory = provider == null ? KeyFactory.getInstance("RSA")
					: KeyFactory.getInstance("RSA", provider);
			return keyFactory.generatePublic(new X509EncodedKeySpec(binaryKeyValue));
		} catch (Exception ex) {
			// Provider lookup errors and malformed keys are both reported as InvalidKeyException,
			// with the original as the cause.
			throw new InvalidKeyException("failed to build rsa public key, cause: " + ex.getMessage(), ex);
		}
	}
}
