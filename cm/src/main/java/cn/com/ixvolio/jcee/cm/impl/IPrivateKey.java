package cn.com.ixvolio.jcee.cm.impl;

import cn.com.ixvolio.jcee.cm.exception.InvalidPinException;
import cn.com.ixvolio.jcee.cm.exception.JCEECMException;
import cn.com.ixvolio.jcee.common.impl.identifier.SparkAlgorithmIdentifier;

import java.security.SignatureException;
import java.util.List;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DERNull;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;

/**
 * @Filename      : IPrivateKey.java 
 * @Description   : 私钥接口定义
 */
public interface IPrivateKey 
{
	/**
	 * SHA-1 with RSA signature identifier, with NULL parameters as RSA algorithm identifiers
	 * require.
	 */
	public final static AlgorithmIdentifier SHA1WITHRSA = new AlgorithmIdentifier(
			new ASN1ObjectIdentifier("1.2.840.113549.1.1.5"), DERNull.INSTANCE);
	public final static AlgorithmIdentifier SM3WITHSM2 = SparkAlgorithmIdentifier.SM3_WITH_SM2_ENCRYPTION_ALGORITHM;
	/**
	 * 以旧PIN获取密钥，修改成新PIN保存
	 * 
	 * @param oldPin - 旧PIN码
	 * @param newPin - 新PIN码
	 * @exception InvalidPinException
	 * @exception JCEECMException 
	 */
	void updatePin(String oldPin, String newPin) throws InvalidPinException,JCEECMException;
	
	/**
	 * 读取私钥签名
	 * 
	 * @param data - 待签名数据字节数组
	 * @param pin - 私钥pin码
	 * 
	 * @return - 签名后数据
	 * 
	 * @exception InvalidPinException - pin码异常
	 * @exception JCEECMException - JCE秘钥引擎异常
	 * @exception SignatureException - 签名异常
	 */
	byte[] sign(byte[] data, String pin) throws InvalidPinException,JCEECMException,SignatureException;
	
	/**
	 * 私钥去签名
	 * data为一个摘要值。摘要算法在digestAlgorithm指定。
	 * 
	 * @param data - 待签名数据字节数组
	 * @param digestAlgorithm - 摘要算法
	 * @param pin - 私钥pin码
	 * 
	 * @return - 签名后数据
	 * 
	 * @exception InvalidPinException - pin码异常
	 * @exception JCEECMException - JCE秘钥引擎异常
	 * @exception SignatureException - 签名异常
	 */
	byte[] digestSign(byte[] data, String digestAlgorithm, String pin) throws InvalidPinException, JCEECMException, SignatureException;
	
	/**
	 * PKCS7签名接口
	 * 
	 * @param data - 待签名数据字节数组
	 * @param attach - 是否附带原文
	 * @param pin - 私钥pin码
	 * @param signCertificate - 签名证书
	 * @param expandCertificates - 扩展证书
	 * 
	 * @exception InvalidPinException - pin码异常
	 * @exception JCEECMException - JCE秘钥引擎异常
	 * @exception SignatureException - 签名异常
	 */
	byte[] pkcs7Sign(byte[] data, boolean attach, String pin, java.security.cert.X509Certificate signCertificate, List<java.security.cert.X509Certificate> expandCertificates)
			throws InvalidPinException,JCEECMException,SignatureException;
	
	/**
	 * 读取私钥解密
	 * 
	 * @param data 待解密数据字节数组
	 * @param pin - 私钥pin码
	 * 
	 * @return - 解密之后的数据，如返回null，则表示解密失败
	 * 
	 * @exception InvalidPinException - pin码异常
	 * @exception JCEECMException - JCE秘钥引擎异常
	 */
	byte[] decrypt(byte[] data, String pin) throws InvalidPinException,JCEECMException;
	
	/**
	 * 使用私钥加密数据
	 * 
	 * @param data - 待加密数据
	 * @param pin - pin码，不可为空字符串
	 * @param algorithm - 算法
	 * 
	 * @return 加密后的数据
	 * 
	 * @exception InvalidPinException - pin码异常
	 * @exception JCEECMException - JCE秘钥引擎异常
	 */
	byte[] encrypt(byte[] data, String pin, String algorithm) throws InvalidPinException, JCEECMException;
	
	/**
	 * 打开数字信封
	 * 
	 * @param envelopedData - 数字信封数据
	 * @param pin - 私钥pin码
	 * 
	 * @return 返回数字信封打开的数据
	 * 
	 * @exception InvalidPinException - pin码异常
	 * @exception JCEECMException - JCE秘钥引擎异常
	 */
	byte[] envelopeOpen(byte[] envelopedData, String pin) throws InvalidPinException,JCEECMException;

	/**
	 * 使用私钥获取导出私钥的密钥后解密私钥
	 * 
	 * @param algorithm - 公钥算法, SM2或RSA
	 * @param data - 数字信封
	 * @param pin - 私钥pin码
	 * 
	 * @return 解密后私钥数据
	 * 
	 * @exception InvalidPinException - pin码异常
	 * @exception JCEECMException - JCE秘钥引擎异常
	 */
	byte[] decryptEnvelopedPrivateKey(String algorithm, byte[] data, String pin) throws InvalidPinException, JCEECMException;
	/**
	 * Same as the byte[] overload but takes the envelope already parsed as an ASN.1 sequence.
	 */
	byte[] decryptEnvelopedPrivateKey(String algorithm, ASN1Sequence data, String pin) throws InvalidPinException, JCEECMException;
	
	/**
	 * Signature algorithm identifier for this key, such as SHA1WITHRSA or SM3WITHSM2.
	 */
	AlgorithmIdentifier getAlgorithmIdentifier();

	/**
	 * 获取私钥算法
	 * @return
	 */
	String getAlgorithm();

	/**
	 * 获取私钥ID
	 * @return 私钥ID
	 */
	String getKeyID();

	/**
	 * 私钥是否已设置新口令
	 * @return
	 */
	boolean hasPinUpdated();

	/**
	 * 校验口令是否正确
	 * @return
	 */	
	boolean verifyPin(String pin);

	/**
	 * 获取私钥最后更新时间
	 * @return 最后更新时间
	 */	
	String getLastUpdateTime();
}
