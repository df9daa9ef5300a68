/*
 * Turns the DER-encoded RSAPublicKey from a certificate's or a request's subjectPublicKey bits
 * into a JCA RSA public key.
 */
package cn.com.ixvolio.jcee.utils;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import org.spongycastle.asn1.pkcs.RSAPublicKey;

/**
 * 由证书或证书请求中subjectPublicKey的内容创建公钥。
 */
public final class PublicKeyGenerator {

	/**
	 * @param subjectPublicKeyBits
	 *            DER编码的RSAPublicKey{modulus, publicExponent}
	 * @return RSA公钥
	 */
	public static PublicKey generate(byte[] subjectPublicKeyBits) throws GeneralSecurityException {
		// Parses the bits as the PKCS#1 SEQUENCE of modulus and public exponent.
		RSAPublicKey key = RSAPublicKey.getInstance(subjectPublicKeyBits);
		// Only the modulus and the exponent are handed to the default RSA KeyFactory, which
		// declares GeneralSecurityException for a key spec it cannot use.
		return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(key.getModulus(),
				key.getPublicExponent()));
	}
}
