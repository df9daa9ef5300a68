package cn.com.ixvolio.jcee.utils;

import org.spongycastle.util.encoders.Hex;

/**
 * 二进制数据与16进制字符串之间的转换。
 */
public final class StringConverter {

	/**
	 * 将二进制数据转换为大写的16进制字符串。
	 * 
	 * @param data
	 *            二进制数据
	 * @return 16进制字符串
	 */
	public static String toHexadecimal(byte[] data) {
		// Uppercase with two characters per byte: {0x0a, 0xff} gives "0AFF", and an empty array
		// gives "".
		return Hex.toHexString(data).toUpperCase();
	}

	/**
	 * 将16进制字符串(大小写均可)转换为二进制数据。
	 * 
	 * @param hex
	 *            16进制字符串
	 * @return 二进制数据
	 */
	public static byte[] toBinary(String hex) {
		return Hex.decode(hex);
	}
}
