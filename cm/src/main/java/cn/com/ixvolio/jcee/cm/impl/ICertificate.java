package cn.com.ixvolio.jcee.cm.impl;

import cn.com.ixvolio.jcee.cm.exception.InvalidPinException;
import cn.com.ixvolio.jcee.cm.exception.JCEECMException;
import cn.com.ixvolio.jcee.cm.exception.PrivateKeyNotAccessibleException;
import cn.com.ixvolio.jcee.exception.JCEEException;

import java.math.BigInteger;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.util.Map;

/**
 * @Filename      : ICertificate.java 
 * @Description   : 证书接口定义
 */
public interface ICertificate 
{
	/**
	 * Pkcs1签名
	 * 
	 * @param data - 签名数据，不可为空
	 * @param pin - 证书密钥PIN码，不可为空
	 * 
	 * @return 签名数据
	 * 
	 * @exception InvalidPinException	pin错误
	 * @exception SignatureException	签名异常
	 * @exception PrivateKeyNotAccessibleException	秘钥不存在
	 * @exception JCEECMException 操作过程中产生的异常
	 */
	byte[] pkcs1(String data, String pin) 
			throws InvalidPinException, SignatureException, PrivateKeyNotAccessibleException,JCEECMException;
	
	/**
	 * PKCS1签名
	 * 
	 * @param message			需要签名的数据字节数组
	 * @param digestAlgorithm	摘要算法
	 * @param pin 				证书密钥PIN码，不可为空
	 *  
	 * @return	签名数据
	 * 
	 * @exception InvalidPinException	pin错误
	 * @exception JCEECMException		操作异常
	 * @exception SignatureException	签名异常
	 * @exception PrivateKeyNotAccessibleException	秘钥不存在
	 */
	byte[] pkcs1Digest(byte[] message, String digestAlgorithm, String pin)
	 throws InvalidPinException, JCEECMException, SignatureException, PrivateKeyNotAccessibleException;
	
	/**
	 * Pkcs1签名
	 *  
	 * @param data - 签名数据字节数组
	 * @param pin - 证书密钥PIN码，不可为空
	 * 
	 * @return 签名数据
	 * 
	 * @exception InvalidPinException	pin错误
	 * @exception SignatureException	签名异常
	 * @exception PrivateKeyNotAccessibleException	秘钥不存在
	 * @exception JCEECMException 操作过程中产生的异常
	 */
	byte[] pkcs1(byte[] data, String pin) 
			throws InvalidPinException, SignatureException, PrivateKeyNotAccessibleException,JCEECMException;
	
	/**
	 * PKCS7签名
	 * 
	 * @param data - 签名数据，不可为空
	 * @param attach - true不分离签名(签名中包含原文) false分离签名
	 * @param pin - 证书密钥PIN码，不可为空
	 * 
	 * @return PKCS7签名数据
	 * 
	 * @exception SignatureException	签名异常
	 * @exception JCEECMException 操作过程中产生的异常
	 */
	byte[] pkcs7(String data, boolean attach, String pin) 
			throws InvalidPinException, SignatureException, PrivateKeyNotAccessibleException,JCEECMException;
	
	/**
	 * PKCS7签名
	 * 
	 * @param data - 签名数据字节数组
	 * @param attach - true不分离签名(签名中包含原文) false分离签名
	 * @param pin - 证书密钥PIN码，不可为空
	 * 
	 * @return PKCS7签名数据
	 * 
	 * @exception InvalidPinException	pin错误
	 * @exception SignatureException	签名异常
	 * @exception PrivateKeyNotAccessibleException	秘钥不存在
	 * @exception JCEECMException 操作过程中产生的异常
	 */
	byte[] pkcs7(byte[] data, boolean attach, String pin) 
			throws InvalidPinException, SignatureException, PrivateKeyNotAccessibleException,JCEECMException;
	
	/**
	 * 私钥解密,用于解密公钥加密的数据
	 * 
	 * @param base64Data 解密数据的Base64字符串，不可为空
	 * @param pin - 证书密钥PIN码，不可为空
	 * 
	 * @return - 解密之后的数据，如返回null，则表示解密失败
	 * 
	 * @exception InvalidPinException	pin错误
	 * @exception PrivateKeyNotAccessibleException	秘钥不存在
	 * @exception JCEECMException 操作过程中产生的异常
	 */
	byte[] privateDecrypt(String base64Data,String pin) 
			throws InvalidPinException,PrivateKeyNotAccessibleException,JCEECMException;

	/**
	 * 公钥加密
	 * 
	 * @param data - 字符串，不可为空
	 * 
	 * @return 加密之后的数据
	 * @throws JCEEException 
	 */
	byte[] publicEncrypt(String data) 
			throws JCEEException;
	
	/**
	 * 公钥加密
	 * 
	 * @param data - 待加密数据，不可为空
	 * 
	 * @return 加密之后的数据
	 * @throws JCEEException 
	 */
	byte[] publicEncrypt(byte[] data) 
			throws JCEEException;
	
	/**
	 * 私钥解密,用于解密公钥加密的数据
	 * 
	 * @param data 解密数据
	 * @param pin - 证书密钥PIN码，不可为空
	 * 
	 * @return - 解密之后的数据，如返回null，则表示解密失败
	 * 
	 * @exception InvalidPinException	pin错误
	 * @exception PrivateKeyNotAccessibleException	秘钥不存在
	 * @exception JCEECMException 操作过程中产生的异常
	 */
	byte[] privateDecrypt(byte[] data, String pin)
			throws InvalidPinException,PrivateKeyNotAccessibleException,JCEECMException;
	
	/**
	 * 私钥加密
	 * 
	 * @param data 待加密数据
	 * @param pin - 证书密钥PIN码，不可为空
	 * @param padding - 填充方式
	 * 
	 * @return - 加密之后的数据
	 * 
	 * @exception InvalidPinException	pin错误
	 * @exception PrivateKeyNotAccessibleException	秘钥不存在
	 * @exception JCEECMException 操作过程中产生的异常
	 */
	byte[] privateEncrypt(byte[] data,String pin,String padding)
			throws InvalidPinException,PrivateKeyNotAccessibleException,JCEECMException;
	
	/**
	 * 数字信封
	 * 
	 * 使用证书公钥对数据加密
	 * 
	 * @param data - 待加密数据，不可为空
	 * 
	 * @return 数字信封（加密后的数据）
	 * 
	 * @exception JCEEException 操作过程中产生的异常
	 */
	byte[] envelopeSeal(byte[] data) 
			throws JCEEException;
	
	/**
	 * 打开证书持有的数字信封
	 * 
	 * 使用证书私钥对数字信封进行数据解密
	 * 
	 * @param digitalEnvelope - 数字信封
	 * @param pin - 证书密钥PIN码，不可为空
	 * 
	 * @return 解密之后的数据
	 * 
	 * @exception JCEECMException 操作过程中产生的异常
	 * @exception PrivateKeyNotAccessibleException	秘钥不存在
	 * @exception InvalidPinException	pin错误
	 */
	byte[] envelopeOpen(byte[] digitalEnvelope, String pin) 
			throws PrivateKeyNotAccessibleException,JCEECMException,InvalidPinException;
	
	/**
	 * 验证证书私钥PIN码
	 * 
	 * @param pin - 证书密钥PIN码，不可为空
	 * 
	 * @return true 成功 false失败
	 * 
	 * @exception PrivateKeyNotAccessibleException	秘钥不存在
	 */
	boolean verifyPin(String pin) 
			throws PrivateKeyNotAccessibleException;
	
	/**
	 * 证书是否可用
	 * 
	 * @return true可用，false不可用
	 */
	boolean isConnected();
	
	/**
	 * 获取私钥对象
	 * 
	 * @return 私钥
	 */
	IPrivateKey getPrivateKey();
	
	/**
	 * 获取证书状态
	 * 
	 * @return 证书状态
	 */
	int getStatus();
	
	/**
	 * 获取密钥对算法
	 * 
	 * @return 密钥对的算法，如SM2，RSA
	 */
	String getAlgorithm();
	
	/**
	 * 获取密钥对长度
	 * 
	 * @return 密钥对长度（bit），SM2为256
	 */
	int getKeyLength();
	
	/**
	 * 获取证书英文别名
	 * @return 证书英文别名
	 */
	String getAlias();

	/**
	 * 获取证书ID
	 * @return 证书ID
	 */
	String getID();

	/**
	 * 获取证书名称
	 * @return 证书名称
	 */
	String getCertificateName();
	
	/**
	 * 获取主题
	 * @return 主题
	 */
	String getSubjectDN() throws CertificateEncodingException;
	
	/**
	 * 获取颁发者
	 * @return 颁发者
	 */
	String getIssuerDN() throws CertificateEncodingException;
	
	/**
	 * 获取证书扩展字段
	 * @return 证书扩展字段
	 */
	Map<String, Object> getExtension();
	
	/**
	 * 证书含有keyUsages集合中全部key usage时返回true。
	 * 
	 * @param keyUsages - 掩码数组
	 * @return true含有全部key usage，否则false。
	 */
	boolean hasKeyUsage(int[] keyUsages);

	/**
	 * @param checkKeyUsage 是否检查密钥用法
	 * 
	 * @return true 是CA，false 不是CA。
	 */
	boolean isCA(boolean checkKeyUsage);

	/**
	 * True only when the store holds a usable private key for this certificate; signing and
	 * decryption depend on it.
	 */
	boolean isPrivateKeyAccessible();
	
	/**
	 * 获取证书序列号
	 * 
	 * @return BigInteger序列号
	 */
	BigInteger getSerialNumber();
	
	/**
	 * 获得java证书
	 * 
	 * @return java证书
	 */
	java.security.cert.X509Certificate getX509Certificate();
	
	/**
	 * 转换为Base64格式字符串
	 * 
	 * @return 证书的Base64字符串
	 * @throws CertificateEncodingException 
	 */
	String toBase64String() throws CertificateEncodingException;
}
