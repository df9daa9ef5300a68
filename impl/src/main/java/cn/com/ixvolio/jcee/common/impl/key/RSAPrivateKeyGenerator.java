/*
 * Decodes a PKCS#8 RSA private key through a JCA KeyFactory from a given or default provider, and
 * reports any failure as InvalidKeyException.
 */
package cn.com.ixvolio.jcee.common.impl.key;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * 由PKCS#8格式DER编码的RSA私钥创建java.security.PrivateKey。
 */
public final class RSAPrivateKeyGenerator {

	public static PrivateKey buildPrivateKey(byte[] binaryKeyValue) throws InvalidKeyException {
		// Passing null lets the JCA pick the provider.
		return buildPrivateKey(binaryKeyValue, null);
	}

	/**
	 * @param binaryKeyValue
	 *            PKCS#8格式DER编码的私钥
	 * @param provider
	 *            JCE提供者名称, 为null时由JCA选择
	 * @return 私钥
	 * @throws InvalidKeyException
	 */
	public static PrivateKey buildPrivateKey(byte[] binaryKeyValue, String provider) throws InvalidKeyException {
		try {
			KeyFactory keyFactory = provider == null ? KeyFactory.getInstance("RSA")
					: KeyFactory.getInstance("RSA", provider);
			return keyFactory.generatePrivate(new PKCS8EncodedKeySpec(binaryKeyValue));
		} catch (Exception ex) {
			// Lookup errors, such as an unknown provider, and malformed keys all end up as
			// InvalidKeyException with the original as its cause.
			throw new InvalidKeyException("failed to build rsa private key, cause: " + ex.getMessage(), ex);
		}
	}
}
