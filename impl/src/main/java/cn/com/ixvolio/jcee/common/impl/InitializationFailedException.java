/*
 * Checked exception for a failed cipher setup, built from a message and an underlying cause.
 */
package cn.com.ixvolio.jcee.common.impl;

/**
 * 密码算法初始化失败时抛出的异常, 如密钥长度不符。
 */
public class InitializationFailedException extends Exception {

	private static final long serialVersionUID = 1L;

	public InitializationFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
