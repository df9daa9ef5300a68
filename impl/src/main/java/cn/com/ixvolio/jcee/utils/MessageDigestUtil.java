package cn.com.ixvolio.jcee.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.spongycastle.crypto.digests.SM3Digest;

/**
 * 杂凑计算工具。
 */
public final class MessageDigestUtil {

	/**
	 * 计算字符串(UTF-8编码)的SM3杂凑值。
	 * 
	 * @param text
	 *            字符串
	 * @return 16进制字符串形式的杂凑值
	 */
	public static String digest(String text) {
		// Text is hashed as UTF-8, so "中" adds 3 bytes. SM3 gives 32 bytes, which is 64 hex
		// characters.
		byte[] data = text.getBytes(Charset.forName("UTF-8"));
		SM3Digest sm3 = new SM3Digest();
		byte[] hash = new byte[sm3.getDigestSize()];
		sm3.update(data, 0, data.length);
		sm3.doFinal(hash, 0);
		return StringConverter.toHexadecimal(hash);
	}

	/**
	 * 计算杂凑值。
	 * 
	 * @param data
	 *            数据
	 * @param algorithm
	 *            JCA杂凑算法名称, 如MD5, SHA1
	 * @return 16进制字符串形式的杂凑值
	 * @throws NoSuchAlgorithmException
	 */
	public static String digest(byte[] data, String algorithm) throws NoSuchAlgorithmException {
		return StringConverter.toHexadecimal(digestToBinary(data, algorithm));
	}

	/**
	 * 计算杂凑值。
	 * 
	 * @param data
	 *            数据
	 * @param algorithm
	 *            JCA杂凑算法名称或算法OID
	 * @return 杂凑值
	 * @throws NoSuchAlgorithmException
	 */
	public static byte[] digestToBinary(byte[] data, String algorithm) throws NoSuchAlgorithmException {
		// Each call gets a fresh MessageDigest, so calls share no state. An unknown name throws
		// NoSuchAlgorithmException.
		return MessageDigest.getInstance(algorithm).digest(data);
	}
}
