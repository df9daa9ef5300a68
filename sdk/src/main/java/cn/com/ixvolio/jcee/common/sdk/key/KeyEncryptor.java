/*
 * Static pass-through that turns a key into password-protected bytes and back by forwarding both
 * calls to the same-named class in the impl key package.
 */
package cn.com.ixvolio.jcee.common.sdk.key;

import cn.com.ixvolio.jcee.exception.JCEEException;

import java.security.Key;
import java.security.UnrecoverableKeyException;

public class KeyEncryptor {
	public static byte[] encryptKey(final Key key, final byte[] password) throws JCEEException {
		return cn.com.ixvolio.jcee.common.impl.key.KeyEncryptor.encryptKey(key, password);
	}

	/**
	 * Failures come back as UnrecoverableKeyException, not the JCEEException that encryptKey
	 * declares.
	 */
	public static byte[] decryptKey(final byte[] encryptedKey, final byte[] password) throws UnrecoverableKeyException {
		return cn.com.ixvolio.jcee.common.impl.key.KeyEncryptor.decryptKey(encryptedKey, password);
	}
}
