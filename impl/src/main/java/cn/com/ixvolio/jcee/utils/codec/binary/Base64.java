/*
 * Static wrappers over spongycastle's Base64 encoder that decode a string to bytes and encode
 * bytes to a string.
 */
package cn.com.ixvolio.jcee.utils.codec.binary;

/**
 * 标准Base64编解码, 由spongycastle的编码器完成。
 */
public final class Base64 {

	public static byte[] decodeBase64(String base64String) {
		return org.spongycastle.util.encoders.Base64.decode(base64String);
	}

	public static String encodeBase64String(byte[] binaryData) {
		return org.spongycastle.util.encoders.Base64.toBase64String(binaryData);
	}
}
