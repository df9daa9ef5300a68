/*
 * Instance wrapper around the impl PBEKeyEncryptor that encrypts a key with a char[] password and
 * decrypts the result. The provider-taking constructor passes the name straight through, and both
 * operations forward to the one wrapped instance.
 */
package cn.com.ixvolio.jcee.common.sdk.key;

import java.io.IOException;
import java.security.Key;

public class PBEKeyEncryptor {
	/**
	 * Set once by whichever constructor ran and never replaced, so every call on a wrapper uses
	 * the same impl object.
	 */
	private cn.com.ixvolio.jcee.common.impl.key.PBEKeyEncryptor pbeKeyEncryptor;

	public PBEKeyEncryptor() {
		this.pbeKeyEncryptor = new cn.com.ixvolio.jcee.common.impl.key.PBEKeyEncryptor();
	}

	public PBEKeyEncryptor(final String provider) {
		this.pbeKeyEncryptor = new cn.com.ixvolio.jcee.common.impl.key.PBEKeyEncryptor(provider);
	}

	public byte[] encryptKey(final Key privateKey, final char[] password) throws IOException {
		return this.pbeKeyEncryptor.encryptKey(privateKey, password);
	}

	public byte[] decryptKey(final byte[] encryptedKey, final char[] password) throws IOException {
		return this.pbeKeyEncryptor.decryptKey(encryptedKey, password);
	}
}
