package cn.com.ixvolio.jcee.common.sdk.utils;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * 提供证书格式转换功能。可将证书在二进制形式和字符串之间进行转换。
 * 
 */
public class CertificateConverter {
	/**
	 * 将字符串形式的X509证书格式为PEM格式字符串。
	 * 
	 * @param x509Certificate
	 *            X509证书字符串。
	 * @return PEM格式证书字符串。
	 */
	public static String toPEMString(String x509Certificate) throws IOException {
		// The input is a certificate string, not an X509Certificate; the impl call may throw
		// IOException while reformatting it.
		return cn.com.ixvolio.jcee.common.impl.utils.CertificateConverter.toPEMString(x509Certificate);
	}

	/**
	 * 将证书转换为PEM格式字符串。
	 * 
	 * @param x509Certificate
	 *            证书。
	 * @return PEM格式字符串。
	 * @throws CertificateEncodingException
	 *             若参数证书格式不正确，则抛出证书编码异常。
	 */
	public static String toPEMString(X509Certificate x509Certificate) throws CertificateEncodingException {
		// Throws CertificateEncodingException when the certificate cannot be encoded to DER.
		return cn.com.ixvolio.jcee.common.impl.utils.CertificateConverter.toPEMString(x509Certificate);
	}
	
	/**
	 * 将证书转换为base64字符串。
	 * 
	 * @param x509Certificate
	 *            证书。
	 * @return base64字符串。
	 * @throws CertificateEncodingException
	 *             若参数证书格式不正确，则抛出证书编码异常。
	 */
	public static String toBase64String(X509Certificate x509Certificate) throws CertificateEncodingException {
		// Yields plain Base64 with no PEM armour; toPEMString is the armoured form.
		return cn.com.ixvolio.jcee.common.impl.utils.CertificateConverter.toBase64String(x509Certificate);
	}
	
	/**
	 * 将base64编码的证书转为X509格式证书。
	 * 
	 * @param data base64字符串
	 * @return 证书对象{@link X509Certificate}
	 * @throws CertificateException
	 *             若参数证书格式不正确，则抛出证书编码异常。
	 */
	public static X509Certificate fromBase64(String data) throws CertificateException {
		// Unlike CertificateBuilder.buildCertificate(String), which decodes here, this overload
		// passes the string to the impl class unchanged.
		return cn.com.ixvolio.jcee.common.impl.utils.CertificateConverter.fromBase64(data);
	}
	
	/**
	 * 将base64编码的证书转为X509格式证书。
	 * 
	 * @param data base64字符数组
	 * @return 证书对象{@link X509Certificate}
	 * @throws CertificateException
	 *             若参数证书格式不正确，则抛出证书编码异常。
	 */
	public static X509Certificate fromBase64(byte[] data) throws CertificateException {
		// The bytes hold Base64 text, not DER; use fromBinary for raw certificate bytes.
		return cn.com.ixvolio.jcee.common.impl.utils.CertificateConverter.fromBase64(data);
	}
	
	/**
	 * 将证书二进制字节数组转换证书。
	 * 
	 * @param data 证书二进制字节数组
	 * @return 证书对象{@link X509Certificate}
	 * @throws CertificateException
	 *             若参数证书格式不正确，则抛出证书编码异常。
	 */
	public static X509Certificate fromBinary(byte[] data) throws CertificateException {
		// Expects raw binary certificate bytes; Base64 text passed here fails to parse.
		return cn.com.ixvolio.jcee.common.impl.utils.CertificateConverter.fromBinary(data);
	}

	/**
	 * 将证书输入流转换证书。
	 * 
	 * @param data 证书输入流
	 * @return 证书对象{@link X509Certificate}
	 * @throws CertificateException
	 *             若参数证书格式不正确，则抛出证书编码异常。
	 */
	public static X509Certificate fromInputStream(InputStream data) throws CertificateException {
		// The stream is handed to the impl class and is not closed here, so the caller keeps
		// ownership of it.
		return cn.com.ixvolio.jcee.common.impl.utils.CertificateConverter.fromInputStream(data);
	}
	
	/**
	 * 将PEM格式字符串转换证书。
	 * 
	 * @param data PEM格式字符串
	 * @return 证书对象{@link X509Certificate}
	 * @throws CertificateException
	 *             若参数证书格式不正确，则抛出证书编码异常。
	 */
	public static X509Certificate fromPEMString(String data) throws CertificateException {
		// Expects PEM text with its header and footer; bare Base64 belongs in fromBase64.
		return cn.com.ixvolio.jcee.common.impl.utils.CertificateConverter.fromPEMString(data);
	}
}
