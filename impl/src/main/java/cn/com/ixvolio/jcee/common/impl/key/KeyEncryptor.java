/*
 * Encrypts and decrypts the encoded form of a key under a byte-array password by handing both to a
 * new PKCS5PBES2 on each call. The password bytes are first turned into characters as UTF-8.
 */
package cn.com.ixvolio.jcee.common.impl.key;

import cn.com.ixvolio.jcee.exception.JCEEException;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.UnrecoverableKeyException;

/**
 * 以口令加密密钥的编码, 格式与{@link PKCS5PBES2}相同, 口令为UTF-8编码的字节。
 */
public class KeyEncryptor {

	public static byte[] encryptKey(Key key, byte[] password) throws JCEEException {
		try {
			// Only InvalidKeyException is wrapped here; a JCEEException from PKCS5PBES2 passes
			// through unchanged.
			return new PKCS5PBES2().encrypt(key.getEncoded(), toChars(password));
		} catch (InvalidKeyException ex) {
			throw new JCEEException("failed to encrypt key, cause: " + ex.getMessage(), ex);
		}
	}

	/**
	 * @return 密钥的编码
	 * @throws UnrecoverableKeyException
	 *             口令错误或数据损坏
	 */
	public static byte[] decryptKey(byte[] encryptedKey, byte[] password) throws UnrecoverableKeyException {
		try {
			return new PKCS5PBES2().decrypt(encryptedKey, toChars(password));
		} catch (Exception ex) {
			// Every failure, whether a wrong password or a malformed structure, becomes one
			// exception type, and its cause is kept only as message text.
			throw new UnrecoverableKeyException("failed to decrypt key, cause: " + ex.getMessage());
		}
	}

	private static char[] toChars(byte[] password) {
		return new String(password, Charset.forName("UTF-8")).toCharArray();
	}
}
