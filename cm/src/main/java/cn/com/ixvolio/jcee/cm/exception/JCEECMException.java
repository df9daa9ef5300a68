/*
 * General checked exception for the key engine, carrying a message, a cause, or both.
 */
package cn.com.ixvolio.jcee.cm.exception;

/**
 * @ClassName: JCEECMException
 * @Description: 密钥引擎通用异常
 */
public class JCEECMException extends Exception 
{
	public JCEECMException(String mess) 
	{
		super(mess);
	}

	public JCEECMException(Throwable e) 
	{
		super(e);
	}

	public JCEECMException(String mess, Throwable ex) 
	{
		super(mess, ex);
	}
}
