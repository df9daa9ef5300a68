/*
 * Checked exception that the HTTP clients throw, carrying a message, an underlying cause, or both.
 */
package cn.com.ixvolio.jcee.common.base.http;

public class HttpException extends Exception {
    public HttpException(String mess)
    {
        super(mess);
    }

    public HttpException(Throwable e)
    {
        super(e);
    }
    public HttpException(String mess,Throwable ex)
    {
        super(mess, ex);
    }
}
