/*
 * Encrypts raw key bytes under a char[] password and decrypts an encrypted private key info blob,
 * both by forwarding to the impl PKCS5PBES2.
 */
package cn.com.ixvolio.jcee.common.sdk.key;

import cn.com.ixvolio.jcee.exception.JCEEException;

import java.security.InvalidKeyException;

public class PKCS5PBES2 {
	/**
	 * Each call builds a fresh impl instance, so nothing carries over between encryptKey and
	 * decryptKey.
	 */
	public byte[] encryptKey(final byte[] data, final char[] password) throws InvalidKeyException, JCEEException {
		return new cn.com.ixvolio.jcee.common.impl.key.PKCS5PBES2().encrypt(data, password);
	}

	public byte[] decryptKey(final byte[] encryptedPrivateKeyInfoBinary, final char[] password) throws InvalidKeyException, JCEEException {
		return new cn.com.ixvolio.jcee.common.impl.key.PKCS5PBES2().decrypt(encryptedPrivateKeyInfoBinary, password);
	}
}
