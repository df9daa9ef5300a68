/*
 * Checked exception for certificate store failures, built from a message, a cause, or both.
 */
package cn.com.ixvolio.jcee.cm.exception;

/**
 * 证书库异常
 */
public class InvalidCertificateStoreException extends Exception
{
	public InvalidCertificateStoreException(String mess)
	{
		super(mess);
	}
	
	public InvalidCertificateStoreException(Throwable e)
	{
		super(e);
	}

	public InvalidCertificateStoreException(String mess, Throwable ex) 
	{
		super(mess, ex);
	}
}
