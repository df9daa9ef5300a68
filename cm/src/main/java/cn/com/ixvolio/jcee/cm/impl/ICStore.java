package cn.com.ixvolio.jcee.cm.impl;

import cn.com.ixvolio.jcee.cm.cipher.SparkClientKeyException;
import cn.com.ixvolio.jcee.cm.exception.InvalidCertificateStoreException;
import cn.com.ixvolio.jcee.cm.exception.InvalidPinException;
import cn.com.ixvolio.jcee.cm.exception.JCEECMException;

import java.security.InvalidKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.spongycastle.asn1.x509.Extension;

/**
 * 证书库接口
 */
 
public interface ICStore 
{
	/**
	 * 打开证书库
	 * @exception JCEECMException 操作过程中出现异常
	 * @exception InvalidCertificateStoreException 证书库异常
	 */
	void open() throws JCEECMException,InvalidCertificateStoreException;
	
	/**
	 * 保存证书库
	 * @exception JCEECMException 证书库文件写入失败
	 */
	void save() throws JCEECMException;

	/**
	 * 关闭证书库
	 */
	void close();
	
	/**
	 * 构建PKCS10证书请求
	 * 
	 * @param subject - 证书主题信息
	 * @param pin - 密钥PIN码
	 * @param alias - 别名
	 * 
	 * @return PKCS10证书请求
	 * 
	 * @exception JCEECMException
	 */
	PKCS10CertificationRequest createPKCS10(String subject, String pin, String alias) throws JCEECMException;

	/**
	 * 构建PKCS10证书请求
	 * 
	 * @param subject - 证书主题信息
	 * @param pin - 密钥PIN码
	 * @param alias - 别名
	 * @param algorithm - 密钥算法, SM2或RSA
	 * 
	 * @return PKCS10证书请求
	 * 
	 * @exception JCEECMException
	 */
	PKCS10CertificationRequest createPKCS10(String subject, String pin, String alias, String algorithm) throws JCEECMException;	
	
	/**
	 * 构建PKCS10证书请求
	 * 
	 * @param subject - 证书主题信息
	 * @param pin - 密钥PIN码
	 * @param alias - 别名
	 * 
	 * @return PKCS10证书请求
	 * 
	 * @exception JCEECMException
	 */
	PKCS10CertificationRequest createRSAPKCS10(String subject, String pin, String alias) throws JCEECMException;	
	
	/**
	 * 构建PKCS10证书请求
	 * 
	 * @param subject - 证书主题信息
	 * @param pin - 密钥PIN码
	 * @param alias - 别名
	 * @param keyLength - 密钥长度
	 * @return PKCS10证书请求
	 * @exception JCEECMException
	 */
	PKCS10CertificationRequest createRSAPKCS10(String subject, String pin, String alias, int keyLength) throws JCEECMException;
	
	/**
	 * 构建PKCS10证书请求
	 * 
	 * @param subject - 证书主题信息
	 * @param ext - 证书扩展
	 * @param pin - 密钥PIN码
	 * @param alias - 别名
	 * @param keyLength - 密钥长度
	 * 
	 * @return PKCS10证书请求
	 * 
	 * @exception JCEECMException
	 */
	PKCS10CertificationRequest createRSAPKCS10(String subject, List<Extension> ext, String pin, String alias, int keyLength) throws JCEECMException;	
	
	/**
	 * 构建PKCS10证书请求
	 * 
	 * @param subject - 证书主题信息
	 * @param pin - 密钥PIN码
	 * @param alias - 别名
	 * 
	 * @return PKCS10证书请求
	 * 
	 * @exception JCEECMException
	 */
	PKCS10CertificationRequest createSM2PKCS10(String subject, String pin, String alias) throws JCEECMException;	
    
    /**
	 * 构建PKCS10证书请求
	 * 
	 * @param subject - 证书主题信息
	 * @param ext - 证书扩展
	 * @param pin - 密钥PIN码
	 * @param alias - 别名
	 * 
	 * @return PKCS10证书请求
	 * 
	 * @exception JCEECMException
	 */
	PKCS10CertificationRequest createSM2PKCS10(String subject, List<Extension> ext, String pin, String alias) throws JCEECMException;
	
	/**
	 * 构建PKCS10证书请求
	 *
	 * @param subject - 证书主题信息
	 * @param pin - 密钥PIN码
	 * @param csr - 证书
	 * @return PKCS10证书请求
	 * @exception JCEECMException
	 */
	PKCS10CertificationRequest createPKCS10(String subject, String pin, cn.com.ixvolio.jcee.cm.impl.X509Certificate csr) throws JCEECMException;
	
	/**
	 * 获取CA证书
	 * 
	 * @param base64Certificate 子证书的Base64编码
	 * 
	 * @return CA证书
	 * 
	 * @exception JCEECMException 操作过程中产生的异常
	 */
	ICertificate getIssuerCertificate(String base64Certificate) throws JCEECMException,CertificateException;
	
	/**
	 * 获取CA证书
	 * @param certificate - 子证书
	 * @return CA证书
	 * @exception JCEECMException 操作过程中产生的异常
	 */
	ICertificate getIssuerCertificate(X509Certificate certificate) throws JCEECMException;
	
	/**
	 * 导入证书
	 * 
	 * @param certificate - 待导入的证书，无密钥
	 * 
	 * @exception CertificateException 证书异常
	 * @exception JCEECMException 操作过程中产生的异常
	 */
	void importCertificate(ICertificate certificate) throws CertificateException,JCEECMException;
	
	/**
	 * 导入证书
	 * 
	 * @param certificate - 待导入的证书，无密钥
	 * 
	 * @exception CertificateException 证书异常
	 * @exception JCEECMException 操作过程中产生的异常
	 */
	void importCertificate(X509Certificate certificate) throws CertificateException,JCEECMException;
	
	
	/**
	 * 导入证书和私钥
	 * @param x509Certificate -  证书
	 * @param randomKey - 私钥key
	 * @param notBefore - 时间
	 * 
	 * @exception CertificateException 证书异常
	 * @exception JCEECMException 操作过程中产生的异常
	 */
	void importCertificateAndPrivateKey(X509Certificate x509Certificate, String randomKey, Date notBefore) throws CertificateException,JCEECMException;
	
	/**
	 * 导入证书和私钥
	 * @param x509Certificate -  证书
	 * @param alias - 别名
	 * @param randomKey - 私钥key
	 * @param notBefore - 时间
	 * 
	 * @exception CertificateException 证书异常
	 * @exception JCEECMException 操作过程中产生的异常
	 */
	void importCertificateAndPrivateKey(X509Certificate x509Certificate, String alias, String randomKey, Date notBefore) throws CertificateException,JCEECMException;

	/**
	 * 导入证书和私钥
	 * @param x509Certificate -  证书
	 * @param alias - 别名
	 * @param randomKey - 私钥key
	 * @param version - 版本
	 * 
	 * @exception CertificateException 证书异常
	 * @exception JCEECMException 操作过程中产生的异常
	 */
	void importCertificateAndPrivateKey(X509Certificate x509Certificate, String alias, String randomKey, long version) throws CertificateException,JCEECMException;	

	/**
	 * 使用数字信封导入证书和私钥
	 * 
	 * @param x509Certificate -  证书
	 * @param keyDigitalEnvelope - 加密私钥的数字信封
	 * @param privateKey - 用于打开数字信封的私钥对象
	 * @param pin - 私钥pin码
	 * @param notBefore - 时间
	 * 
	 * @exception CertificateException 证书异常
	 * @exception JCEECMException 操作过程中产生的异常
	 * @exception InvalidPinException pin错误
	 */
	void importCertificateAndEnvelopedPrivateKey(X509Certificate x509Certificate, byte[] keyDigitalEnvelope, IPrivateKey privateKey, String pin, Date notBefore) throws CertificateException, JCEECMException, InvalidPinException;
	
	/**
	 * Replaces the stored private key entry with the given key.
	 */
	void updatePrivateKey(IPrivateKey privateKey) throws InvalidKeyException, JCEECMException;	
	
	/**
	 * 导入私钥
	 * 使用私钥接口导入私钥和pin码
	 * @param pkcs12
	 * @param pkcs12PIN
	 * @param newPIN
	 * @param withChain
	 * @exception JCEECMException 操作过程中产生的异常
	 * @exception CertificateException 证书异常
	 */
	void importPrivateKey(String pkcs12, String pkcs12PIN, String newPIN, boolean withChain) throws JCEECMException, CertificateException;	
	
	/**
	 * 获取所有证书
	 * 
	 * @return 所有证书
	 * @exception JCEECMException 操作过程中产生的异常
	 */
	List<ICertificate> getCertificate() throws JCEECMException;
    
	/**
	 * 获取证书
	 * 
	 * @param x509Certificate - java证书对象
	 * 
	 * @return  证书对象
	 * @exception JCEECMException 操作过程中产生的异常
	 */
	ICertificate getCertificate(X509Certificate x509Certificate) throws JCEECMException;
	
	/**
	 * 获取证书
	 * 
	 * @param alias - 证书别名
	 * 
	 * @return  证书对象
	 * 
	 * @exception JCEECMException 操作过程中产生的异常
	 */
	ICertificate getCertificate(String alias) throws JCEECMException;
	
	/**
	 * 删除证书
	 * @param x509Certificate 证书
	 * @exception JCEECMException 操作过程中产生的异常
	 */
	void deleteCertificate(X509Certificate x509Certificate) throws JCEECMException;
	
	/**
	 * 删除证书
	 * @param certificate 证书
	 * @exception JCEECMException 操作过程中产生的异常
	 */
	void deleteCertificate(AbstractX509Certificate certificate) throws JCEECMException;

	/**
	 * 删除证书
	 * @param alias 证书别名
	 * @exception JCEECMException 操作过程中产生的异常
	 */
	void deleteCertificate(String alias) throws JCEECMException;
	
	/**
	 * 私钥导出
	 * @param exportKeyContainerId 需导出私钥的容器id
	 * @exception SparkClientKeyException 操作过程中产生的异常
	 * @exception CertificateException 证书异常
	 */	
	String exportPrivateKey(String exportKeyContainerId) throws CertificateException,SparkClientKeyException;
	
	/**
	 * 私钥导出
	 * @param exportKeyContainerIds 需导出私钥的容器id
	 * @exception SparkClientKeyException 操作过程中产生的异常
	 * @exception CertificateException 证书异常
	 */	
	String exportPrivateKeys(String[] exportKeyContainerIds) throws CertificateException,SparkClientKeyException;	

	/**
	 * 全部私钥导出
	 * @exception SparkClientKeyException 操作过程中产生的异常
	 * @exception CertificateException 证书异常
	 */	
	String exportPrivateKeys() throws CertificateException,SparkClientKeyException;	
}
