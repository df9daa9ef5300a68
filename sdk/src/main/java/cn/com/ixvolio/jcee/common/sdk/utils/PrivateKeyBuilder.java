package cn.com.ixvolio.jcee.common.sdk.utils;

import cn.com.ixvolio.jcee.common.impl.key.SparkECPrivateKey;

import java.security.InvalidKeyException;
import java.security.PrivateKey;

import org.spongycastle.util.encoders.Base64;

/**
 * PrivateKey工具类。从base64编码的密钥中解析PrivateKey对象。
 * 
 */
public final class PrivateKeyBuilder {
	/**
	 * 通过密钥值创建私钥对象。
	 * 
	 * @param base64KeyValue
	 *                base64编码的密钥数据。
	 * @return 密钥是Private key。
	 * @throws InvalidKeyException
	 *                密钥格式不正确或者无法获取私钥对象，则会抛出密钥格式异常。
	 */
	public static PrivateKey buildPrivateKey(String base64KeyValue) throws InvalidKeyException {
		// The Base64 text is decoded here and the key bytes go to the byte-array overload; the
		// decoder's error for malformed Base64 is unchecked, not an InvalidKeyException.
		return buildPrivateKey(Base64.decode(base64KeyValue));
	}

	/**
	 * 通过密钥值创建私钥对象。
	 * 
	 * @param binaryKeyValue
	 *                密钥二进制数据。
	 * @return 密钥是Private key。
	 * @throws InvalidKeyException
	 *                密钥格式不正确或者无法获取私钥对象，则会抛出密钥格式异常。
	 */
	public static PrivateKey buildPrivateKey(byte[] binaryKeyValue) throws InvalidKeyException {
		// With no provider given, the choice of provider is left to the impl class.
		return cn.com.ixvolio.jcee.common.impl.utils.PrivateKeyBuilder.buildPrivateKey(binaryKeyValue);
	}

	/**
	 * 通过密钥值创建私钥对象。
	 * 
	 * @param binaryKeyValue
	 *                密钥二进制数据。
	 * @param provider
	 *                提供者。
	 * @return 密钥是Private key。
	 * @throws InvalidKeyException
	 *                密钥格式不正确或者无法获取私钥对象，则会抛出密钥格式异常。
	 */
	public static PrivateKey buildPrivateKey(byte[] binaryKeyValue, String provider) throws InvalidKeyException {
		// The provider name is passed through unchanged and is not checked here.
		return cn.com.ixvolio.jcee.common.impl.utils.PrivateKeyBuilder.buildPrivateKey(binaryKeyValue, provider);
	}

	/**
	 * 生成SparkECPrivateKey对象。
	 * 
	 * @param keyValue
	 *                密钥字符串。
	 * @return SparkECPrivateKey。
	 * @throws InvalidKeyException
	 *                密钥格式不正确或者无法获取SparkECPrivateKey对象，则会抛出密钥格式异常。
	 */
	public static SparkECPrivateKey buildSparkECPrivateKey(String keyValue) throws InvalidKeyException {
		// Returns the SparkECPrivateKey type, not the generic PrivateKey that buildPrivateKey
		// returns.
		return cn.com.ixvolio.jcee.common.impl.utils.PrivateKeyBuilder.buildSparkECPrivateKey(keyValue);
	}

	/**
	 * 生成SparkECPrivateKey对象。
	 * 
	 * @param keyValue
	 *                密钥二进制字节数组。
	 * @return SparkECPrivateKey。
	 * @throws InvalidKeyException
	 *                密钥格式不正确或者无法获取SparkECPrivateKey对象，则会抛出密钥格式异常。
	 */
	public static SparkECPrivateKey buildSparkECPrivateKey(byte[] keyValue) throws InvalidKeyException {
		return cn.com.ixvolio.jcee.common.impl.utils.PrivateKeyBuilder.buildSparkECPrivateKey(keyValue);
	}
}
