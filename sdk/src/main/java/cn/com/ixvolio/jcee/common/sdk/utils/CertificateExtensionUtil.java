package cn.com.ixvolio.jcee.common.sdk.utils;

import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * 证书扩展项解析工具。可做证书扩展项AuthorityKeyIdentifier和SubjectKeyIdentifier的解析。
 * 
 */
public class CertificateExtensionUtil {
	/**
	 * 获取证书的AuthorityKeyIdentifier扩展项值。
	 * 
	 * @param cert
	 *            证书字符串。
	 * @return AuthorityKeyIdentifier扩展项值。
	 * @throws IOException
	 *             若解析失败，则会抛出IO异常。
	 * @throws CertificateException
	 *             若参数证书的格式不正确，则会抛出证书格式异常。
	 */
	public static byte[] getAuthorityKeyIdentifier(String cert) throws IOException, CertificateException {
		// The string overload parses the certificate first, so it can also throw
		// CertificateException.
		return cn.com.ixvolio.jcee.common.impl.utils.CertificateExtensionUtil.getAuthorityKeyIdentifier(cert);
	}

	/**
	 * 获取证书的AuthorityKeyIdentifier扩展项值。
	 * 
	 * @param cert
	 *            证书。
	 * @return AuthorityKeyIdentifier扩展项值。
	 * @throws IOException
	 *             若解析失败，则会抛出IO异常。
	 */
	public static byte[] getAuthorityKeyIdentifier(X509Certificate cert) throws IOException {
		// Takes an already parsed certificate, so only IOException can arise while the extension
		// is read.
		return cn.com.ixvolio.jcee.common.impl.utils.CertificateExtensionUtil.getAuthorityKeyIdentifier(cert);
	}

	/**
	 * 获取证书的SubjectKeyIdentifier扩展项值。
	 * 
	 * @param cert
	 *            证书字符串。
	 * @return SubjectKeyIdentifier扩展项值。
	 * @throws IOException
	 *             若解析失败，则会抛出IO异常。
	 * @throws CertificateException
	 *             若参数证书的格式不正确，则会抛出证书格式异常。
	 */
	public static byte[] getSubjectKeyIdentifier(String cert) throws IOException, CertificateException {
		// The string form parses the certificate before reading the extension, hence the extra
		// CertificateException.
		return cn.com.ixvolio.jcee.common.impl.utils.CertificateExtensionUtil.getSubjectKeyIdentifier(cert);
	}

	/**
	 * 获取证书的SubjectKeyIdentifier扩展项值。
	 * 
	 * @param cert
	 *            证书。
	 * @return SubjectKeyIdentifier扩展项值。
	 * @throws IOException
	 *             若解析失败，则会抛出IO异常。
	 */
	public static byte[] getSubjectKeyIdentifier(X509Certificate cert) throws IOException {
		return cn.com.ixvolio.jcee.common.impl.utils.CertificateExtensionUtil.getSubjectKeyIdentifier(cert);
	}

	/**
	 * 获取公钥的key identifier值。
	 * 
	 * @param publicKey
	 *            公钥。
	 * @return key identifier值。
	 * @throws IOException
	 *             若解析失败则抛出IO异常。
	 */
	public static byte[] getKeyIdentifier(PublicKey publicKey) throws IOException {
		// Derives the identifier from the public key itself, not from any certificate extension,
		// so it can be compared with the values returned above.
		return cn.com.ixvolio.jcee.common.impl.utils.CertificateExtensionUtil.getKeyIdentifier(publicKey);
	}
}
