/*
 * Public wrapper that hands every call to an impl-package SparkCipher, chosen by algorithm string
 * in the constructor. Callers call init with a mode and key, then update with input, then doFinal,
 * which alone returns output.
 */
package cn.com.ixvolio.jcee.common.sdk;

import cn.com.ixvolio.jcee.common.impl.CipherException;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class SparkCipher {
	private cn.com.ixvolio.jcee.common.impl.SparkCipher sparkCipher;
	/**
	 * These values match javax.crypto.Cipher's ENCRYPT_MODE and DECRYPT_MODE.
	 */
	public static final int ENCRYPT_MODE = 1;
	public static final int DECRYPT_MODE = 2;

	public SparkCipher(String algoIdentifier) throws NoSuchPaddingException, NoSuchAlgorithmException {
		sparkCipher = cn.com.ixvolio.jcee.common.impl.SparkCipher.getInstance(algoIdentifier);
	}

	public final void init(int encryptMode, Key key) throws InvalidKeyException {
		sparkCipher.init(encryptMode, key);

	}

	public final void update(byte[] source) throws IllegalBlockSizeException {
		sparkCipher.update(source);

	}

	public final byte[] doFinal() throws CipherException {

		return sparkCipher.doFinal();
	}

	/**
	 * An algorithm/mode/padding string to pass to the constructor.
	 */
	public final static String RSA_PKCS1PADDING = "RSA/None/PKCS1Padding";
}
