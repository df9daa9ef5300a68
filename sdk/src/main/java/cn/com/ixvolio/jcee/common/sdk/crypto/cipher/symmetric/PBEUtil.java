package cn.com.ixvolio.jcee.common.sdk.crypto.cipher.symmetric;

import cn.com.ixvolio.jcee.common.impl.CipherException;

import java.io.File;
import java.io.IOException;

/**
 * 基于口令的加密，使用MD5与DES加密
 */
public class PBEUtil {
	/**
	 * 使用MD5与DES加密
	 * 
	 * @param plainData
	 *            明文二进制数据
	 * @param pswd
	 *            口令
	 * @return 加密后的二进制数据
	 * @throws IOException
	 *             ASN.1 解码失败
	 * @throws CipherException
	 *             加密失败
	 */
	public static byte[] EncryptPBEWithMD5AndDES(byte[] plainData, String pswd) throws IOException, CipherException {
		// Each overload hands its arguments unchanged to the impl PBEUtil method of the same name.
		return cn.com.ixvolio.jcee.common.impl.crypto.cipher.symmetric.PBEUtil.EncryptPBEWithMD5AndDES(plainData, pswd);
	}

	/**
	 * 使用MD5与DES解密
	 * 
	 * @param b64EncryptedData
	 *            经过Base64编码的密文
	 * @param pswd
	 *            口令
	 * @return 经过Base64编码的明文
	 * @throws IOException
	 *             ASN.1 解码失败
	 * @throws CipherException
	 *             解密失败
	 */
	public static String DecryptPBEWithMD5AndDES(String b64EncryptedData, String pswd) throws IOException, CipherException {
		return cn.com.ixvolio.jcee.common.impl.crypto.cipher.symmetric.PBEUtil.DecryptPBEWithMD5AndDES(b64EncryptedData, pswd);
	}

	/**
	 * 使用MD5与DES加密
	 * 
	 * @param b64PlainData
	 *            经过Base64编码的明文
	 * @param pswd
	 *            口令
	 * @return 经过Base64编码加密后的二进制数据
	 * @throws IOException
	 *             ASN.1 解码失败
	 * @throws CipherException
	 *             加密失败
	 */
	public static String EncryptPBEWithMD5AndDES(String b64PlainData, String pswd) throws IOException, CipherException {
		// Overloads differ only in byte[] versus String, so a bare null first argument does not
		// compile without a cast.
		return cn.com.ixvolio.jcee.common.impl.crypto.cipher.symmetric.PBEUtil.EncryptPBEWithMD5AndDES(b64PlainData, pswd);
	}

	/**
	 * 使用MD5与DES解密
	 * 
	 * @param source
	 *            密文文件
	 * @param dst
	 *            解密后的明文文件
	 * @param pswd
	 *            口令
	 * @throws IOException
	 *             ASN.1 解码失败
	 * @throws CipherException
	 *             解密失败
	 */
	public static void DecryptPBEWithMD5AndDES(File source, File dst, String pswd) throws IOException, CipherException {
		// Works on files; the impl reads source and writes dst.
		cn.com.ixvolio.jcee.common.impl.crypto.cipher.symmetric.PBEUtil.DecryptPBEWithMD5AndDES(source, dst, pswd);
	}

	/**
	 * 使用MD5与DES加密
	 * 
	 * @param source
	 *            明文文件
	 * @param dst
	 *            加密后的密文文件
	 * @param pswd
	 *            口令
	 * @throws IOException
	 *             ASN.1 解码失败
	 * @throws CipherException
	 *             加密失败
	 */
	public static void EncryptPBEWithMD5AndDES(File source, File dst, String pswd) throws IOException, CipherException {
		cn.com.ixvolio.jcee.common.impl.crypto.cipher.symmetric.PBEUtil.EncryptPBEWithMD5AndDES(source, dst, pswd);
	}

}
