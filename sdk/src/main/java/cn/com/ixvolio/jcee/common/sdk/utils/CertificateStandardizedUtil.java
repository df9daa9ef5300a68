package cn.com.ixvolio.jcee.common.sdk.utils;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.spongycastle.asn1.x500.X500Name;

/**
 * 证书标准化工具。可以获取证书DN的标准格式字符串。可以获取证书DN的X500Name对象。
 * 
 */
public class CertificateStandardizedUtil {
	/**
	 * 获取Certificate Subject DN 的标准的格式字符串。
	 * 
	 * @param cert
	 *            证书对象。
	 * @return 标准化的证书Subject。
	 * @throws CertificateEncodingException
	 *             若参数对象的编码格式不正确，则会抛出证书编码异常。
	 */
	public static String getSubject(X509Certificate cert) throws CertificateEncodingException {
		// The String, byte[] and X509Certificate overloads all forward to the impl class, so they
		// give the same standardized form for the same certificate.
		return cn.com.ixvolio.jcee.common.impl.utils.CertificateStandardizedUtil.getSubject(cert);
	}

	/**
	 * 获取Certificate Subject DN 的标准的格式字符串。
	 * 
	 * @param certValue
	 *            证书字符串。
	 * @return 标准化的证书Subject。
	 * @throws CertificateEncodingException
	 *             证书编码错误时抛出异常。
	 */
	public static String getSubject(String certValue) throws CertificateEncodingException {
		// Even this string-input form only declares CertificateEncodingException.
		return cn.com.ixvolio.jcee.common.impl.utils.CertificateStandardizedUtil.getSubject(certValue);
	}

	/**
	 * 获取Certificate Subject DN 的标准的格式字符串。
	 * 
	 * @param certValue
	 *            证书二进制数组。
	 * @return 标准化的证书Subject。
	 * @throws CertificateEncodingException
	 *             证书编码错误时抛出异常。
	 */
	public static String getSubject(byte[] certValue) throws CertificateEncodingException {
		return cn.com.ixvolio.jcee.common.impl.utils.CertificateStandardizedUtil.getSubject(certValue);
	}

	/**
	 * 获取证书的Subject DN 的X500Name对象。
	 * 
	 * @param cert
	 *            证书。
	 * @return 证书Subject X500Name对象。
	 * @throws CertificateEncodingException
	 *             若参数对象的编码格式不正确，则会抛出证书编码异常。
	 */
	public static X500Name getSubjectX500Name(X509Certificate cert) throws CertificateEncodingException {
		// Returns a structured X500Name, suited to comparing names by RDN rather than by string.
		return cn.com.ixvolio.jcee.common.impl.utils.CertificateStandardizedUtil.getSubjectX500Name(cert);
	}

	/**
	 * 获取证书的Subject DN 的X500Name对象。
	 * 
	 * @param cert
	 *            证书文件内容。
	 * @return 证书Subject X500Name对象。
	 * @throws CertificateEncodingException
	 *             若参数对象的编码格式不正确，则会抛出证书编码异常。
	 */
	public static X500Name getSubjectX500Name(String cert) throws CertificateEncodingException {
		return cn.com.ixvolio.jcee.common.impl.utils.CertificateStandardizedUtil.getSubjectX500Name(cert);
	}

	/**
	 * 获取证书的Subject DN 的X500Name对象。
	 * 
	 * @param cert
	 *            证书文件二进制字节数组。
	 * @return 证书Subject X500Name对象。
	 * @throws CertificateEncodingException
	 *             若参数对象的编码格式不正确，则会抛出证书编码异常。
	 */
	public static X500Name getSubjectX500Name(byte[] cert) throws CertificateEncodingException {
		return cn.com.ixvolio.jcee.common.impl.utils.CertificateStandardizedUtil.getSubjectX500Name(cert);
	}

	/**
	 * 获取证书的Issuer DN 的标准的格式字符串。
	 * 
	 * @param cert
	 *            证书。
	 * @return 标准化的证书Issuer。
	 * @throws CertificateEncodingException
	 *             若参数对象的编码格式不正确，则会抛出证书编码异常。
	 */
	public static String getIssuer(X509Certificate cert) throws CertificateEncodingException {
		// Issuer methods mirror the subject methods, so an issuer string can be compared with a
		// parent certificate's subject string.
		return cn.com.ixvolio.jcee.common.impl.utils.CertificateStandardizedUtil.getIssuer(cert);
	}

	/**
	 * 获取证书的Issuer DN 的标准的格式字符串。
	 * 
	 * @param cert
	 *            证书文件。
	 * @return 标准化的证书Issuer。
	 * @throws CertificateEncodingException
	 *             若参数对象的编码格式不正确，则会抛出证书编码异常。
	 */
	public static String getIssuer(String cert) throws CertificateEncodingException {
		return cn.com.ixvolio.jcee.common.impl.utils.CertificateStandardizedUtil.getIssuer(cert);
	}

	/**
	 * 获取证书的Issuer DN 的标准的格式字符串。
	 * 
	 * @param cert
	 *            证书文件二进制字节数组。
	 * @return 标准化的证书Issuer。
	 * @throws CertificateEncodingException
	 *             若参数对象的编码格式不正确，则会抛出证书编码异常。
	 */
	public static String getIssuer(byte[] cert) throws CertificateEncodingException {
		return cn.com.ixvolio.jcee.common.impl.utils.CertificateStandardizedUtil.getIssuer(cert);
	}

	/**
	 * 获取证书的Issuer DN 的X500Name对象。
	 * 
	 * @param cert
	 *            证书。
	 * @return 证书Issuer X500Name对象。
	 * @throws CertificateEncodingException
	 *             若参数对象的编码格式不正确，则会抛出证书编码异常。
	 */
	public static X500Name getIssuerX500Name(X509Certificate cert) throws CertificateEncodingException {
		return cn.com.ixvolio.jcee.common.impl.utils.CertificateStandardizedUtil.getIssuerX500Name(cert);
	}

	/**
	 * 获取证书的Issuer DN 的X500Name对象。
	 * 
	 * @param cert
	 *            证书文件。
	 * @return 证书Issuer X500Name对象。
	 * @throws CertificateEncodingException
	 *             若参数对象的编码格式不正确，则会抛出证书编码异常。
	 */
	public static X500Name getIssuerX500Name(String cert) throws CertificateEncodingException {
		return cn.com.ixvolio.jcee.common.impl.utils.CertificateStandardizedUtil.getIssuerX500Name(cert);
	}

	/**
	 * 获取证书的Issuer DN 的X500Name对象。
	 * 
	 * @param cert
	 *            证书文件二进制字节数组。
	 * @return 证书Issuer X500Name对象。
	 * @throws CertificateEncodingException
	 *             若参数对象的编码格式不正确，则会抛出证书编码异常。
	 */
	public static X500Name getIssuerX500Name(byte[] cert) throws CertificateEncodingException {
		return cn.com.ixvolio.jcee.common.impl.utils.CertificateStandardizedUtil.getIssuerX500Name(cert);
	}
}
