package cn.com.ixvolio.jcee.cm.exception;

/**
 * @ClassName: PrivateKeyNotAccessibleException
 * @Description: 私钥不可访问异常
 */
public class PrivateKeyNotAccessibleException extends Exception {
}
