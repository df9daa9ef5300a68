/*
 * Checked exception for failed cryptographic service operations, carrying a message and optionally
 * the underlying cause.
 */
package cn.com.ixvolio.jcee.exception;

/**
 * 密码服务操作失败时抛出的异常。
 */
public class JCEEException extends Exception {

	private static final long serialVersionUID = 1L;

	public JCEEException(String message) {
		super(message);
	}

	public JCEEException(String message, Throwable cause) {
		super(message, cause);
	}
}
