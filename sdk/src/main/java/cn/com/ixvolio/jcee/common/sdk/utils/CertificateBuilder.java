package cn.com.ixvolio.jcee.common.sdk.utils;

import java.io.InputStream;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import org.spongycastle.util.encoders.Base64;

/**
 * 证书工具类。从证书二进制数组或者输入流中解析证书。
 * 
 */
public final class CertificateBuilder {

	/**
	 * 从字节数组中解析证书。
	 * 
	 * @param x509Binary
	 *            X509证书二进制格式。
	 * @return 证书。
	 * @throws CertificateException
	 *             若解析证书失败，将抛出异常。
	 */
	public static X509Certificate buildCertificate(byte[] x509Binary) throws CertificateException {
		// Fully qualified to reach the impl class, since this class shares its simple name and an
		// unqualified call would recurse.
		return cn.com.ixvolio.jcee.common.impl.utils.CertificateBuilder.buildCertificate(x509Binary);
	}

	/**
	 * 从输入流中解析证书。
	 * 
	 * @param ins
	 *            输入流。
	 * @return 证书。
	 * @throws CertificateException
	 *             若解析证书失败，将抛出异常。
	 */
	public static X509Certificate buildCertificate(InputStream ins) throws CertificateException {
		return cn.com.ixvolio.jcee.common.impl.utils.CertificateBuilder.buildCertificate(ins);
	}
	
	/**
	 * 从base64编码的证书字符串中解析证书。
	 * 
	 * @param certValue
	 *            证书base64编码的字符串（标准base64）。
	 * @return 证书。
	 * @throws CertificateException
	 *             若解析证书失败，将抛出异常。
	 */
	public static X509Certificate buildCertificate(String certValue) throws CertificateException {
		// The input must be standard Base64 without PEM header or footer lines; the decoder's own
		// exception for bad characters is unchecked and is not turned into a CertificateException
		// here.
		return buildCertificate(Base64.decode(certValue));
	}

	/**
	 * 证书路径的解析。
	 * 
	 * @param ins
	 *            证书路径输入流。
	 * @return 证书路径。
	 * @throws CertificateException
	 *             若解析证书失败，将抛出异常。
	 */
	public static CertPath buildCertificatePath(InputStream ins) throws CertificateException {
		// Stream and byte-array forms both go to the impl path parser, so they accept the same
		// encodings.
		return cn.com.ixvolio.jcee.common.impl.utils.CertificateBuilder.buildCertificatePath(ins);
	}

	/**
	 * 证书路径的解析。
	 * 
	 * @param pathBinary
	 *            证书路径二进制数组。
	 * @return 证书路径。
	 * @throws CertificateException
	 *             若解析证书失败，将抛出异常。
	 */
	public static CertPath buildCertificatePath(byte[] pathBinary) throws CertificateException {
		return cn.com.ixvolio.jcee.common.impl.utils.CertificateBuilder.buildCertificatePath(pathBinary);
	}

	/**
	 * 解析CRL。
	 * 
	 * @param crlBinary
	 *            CRL二进制数组。
	 * @return X509CRL。
	 * @throws CRLException
	 *             若解析CRL失败，将抛出异常。
	 */
	public static X509CRL buildX509Crl(byte[] crlBinary) throws CRLException {
		// Throws CRLException rather than CertificateException, so callers need a separate catch
		// for CRL parsing.
		return cn.com.ixvolio.jcee.common.impl.utils.CertificateBuilder.buildX509Crl(crlBinary);
	}
}
