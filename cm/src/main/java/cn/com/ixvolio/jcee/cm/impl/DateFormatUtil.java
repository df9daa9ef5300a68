package cn.com.ixvolio.jcee.cm.impl;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期格式化
 * @ClassName: DateFormatUtil
 */
public class DateFormatUtil 
{
	/**日期时间格式*/
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssS");
	
	/**
	 * 将日期对象转换成字符串（毫秒时间戳）
	 * @param date 日期对象
	 * @return 字符串
	 */
	public static String format(Date date)
	{
		// Returns epoch milliseconds, for example "1000" for new Date(1000). The dateFormat field
		// is never used.
		return String.valueOf(date.getTime());
	}
}
