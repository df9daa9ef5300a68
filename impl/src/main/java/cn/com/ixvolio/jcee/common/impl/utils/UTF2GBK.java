package cn.com.ixvolio.jcee.common.impl.utils;

import java.io.UnsupportedEncodingException;

/**
 * 将文本转换为GBK字符集可以表示的文本。
 */
public class UTF2GBK {

	/**
	 * 以GBK重新编码文本, GBK不能表示的字符被替换为'?'。
	 * 
	 * @param s
	 *            文本
	 * @return GBK编码后再解码的文本
	 * @throws UnsupportedEncodingException
	 */
	public static String utf82gbk(String s) throws UnsupportedEncodingException {
		// A null s throws NullPointerException; an empty string comes back empty.
		return new String(s.getBytes("GBK"), "GBK");
	}
}
