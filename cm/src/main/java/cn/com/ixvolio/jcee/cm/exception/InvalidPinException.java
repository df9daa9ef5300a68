/*
 * Checked exception for PIN failures, built from a message, a cause, or both, as Exception takes
 * them.
 */
package cn.com.ixvolio.jcee.cm.exception;

/**
 * @ClassName: InvalidPinException
 * @Description: PIN码异常，包括PIN码校验失败等异常
 */
public class InvalidPinException extends Exception
{
	public InvalidPinException(String mess)
	{
		super(mess);
	}
	
	public InvalidPinException(Throwable e)
	{
		super(e);
	}

	public InvalidPinException(String mess, Throwable ex) 
	{
		super(mess, ex);
	}
}
