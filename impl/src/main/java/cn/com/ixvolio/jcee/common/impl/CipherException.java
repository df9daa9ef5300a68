/*
 * Checked exception thrown by SparkCipher.doFinal when encryption or decryption fails, carrying
 * the original cause.
 */
package cn.com.ixvolio.jcee.common.impl;

/**
 * 加密或解密失败时抛出的异常。
 */
public class CipherException extends Exception {

	private static final long serialVersionUID = 1L;

	public CipherException(String message, Throwable cause) {
		super(message, cause);
	}
}
