/*
 * A checked exception that always carries both a message and a cause, which may be null.
 */
package cn.com.ixvolio.jcee.cm.cipher;

/**
 * 客户端密钥无效或以其加密失败时抛出的异常。
 */
public class SparkClientKeyException extends Exception {

	private static final long serialVersionUID = 1L;

	public SparkClientKeyException(String message, Throwable cause) {
		super(message, cause);
	}
}
