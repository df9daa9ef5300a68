/*
 * Extracts subject and issuer names from certificates given as an X509Certificate, a base64 string
 * or DER bytes. Every overload reduces its input to DER bytes and parses them once with
 * spongycastle, so names come from the encoding rather than from the JCA principal. The string
 * getters just call toString on the resulting X500Name. Base64 and parsing failures are both
 * reported as CertificateEncodingException.
 */
package cn.com.ixvolio.jcee.common.impl.utils;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.Certificate;
import org.spongycastle.util.encoders.Base64;

/**
 * 证书主题和颁发者的规范化表示: 按证书中的顺序以","连接的RDN, 如"C=CN,O=…,CN=…"。
 * 字符串形式的参数为base64编码的证书。
 */
public class CertificateStandardizedUtil {

	public static String getSubject(X509Certificate x509Certificate) throws CertificateEncodingException {
		return getSubjectX500Name(x509Certificate).toString();
	}

	public static String getSubject(String x509Certificate) throws CertificateEncodingException {
		return getSubjectX500Name(x509Certificate).toString();
	}

	public static String getSubject(byte[] x509Certificate) throws CertificateEncodingException {
		return getSubjectX500Name(x509Certificate).toString();
	}

	public static X500Name getSubjectX500Name(X509Certificate x509Certificate) throws CertificateEncodingException {
		// Goes through getEncoded, so every X509Certificate implementation, SM2X509Certificate
		// included, is handled the same way.
		return getSubjectX500Name(x509Certificate.getEncoded());
	}

	public static X500Name getSubjectX500Name(String x509Certificate) throws CertificateEncodingException {
		return getSubjectX500Name(decode(x509Certificate));
	}

	public static X500Name getSubjectX500Name(byte[] x509Certificate) throws CertificateEncodingException {
		return parse(x509Certificate).getSubject();
	}

	public static String getIssuer(X509Certificate x509Certificate) throws CertificateEncodingException {
		return getIssuerX500Name(x509Certificate).toString();
	}

	public static String getIssuer(String x509Certificate) throws CertificateEncodingException {
		return getIssuerX500Name(x509Certificate).toString();
	}

	public static String getIssuer(byte[] x509Certificate) throws CertificateEncodingException {
		return getIssuerX500Name(x509Certificate).toString();
	}

	public static X500Name getIssuerX500Name(X509Certificate x509Certificate) throws CertificateEncodingException {
		return getIssuerX500Name(x509Certificate.getEncoded());
	}

	public static X500Name getIssuerX500Name(String x509Certificate) throws CertificateEncodingException {
		return getIssuerX500Name(decode(x509Certificate));
	}

	public static X500Name getIssuerX500Name(byte[] x509Certificate) throws CertificateEncodingException {
		return parse(x509Certificate).getIssuer();
	}

	private static byte[] decode(String x509Certificate) throws CertificateEncodingException {
		try {
			return Base64.decode(x509Certificate);
		} catch (RuntimeException ex) {
			// The decoder throws unchecked exceptions on bad input; they are turned into the
			// checked exception that callers already handle.
			throw new CertificateEncodingException("invalid base64 certificate, cause: " + ex.getMessage());
		}
	}

	private static Certificate parse(byte[] x509Certificate) throws CertificateEncodingException {
		try {
			return Certificate.getInstance(x509Certificate);
		} catch (RuntimeException ex) {
			// Covers both malformed DER and well-formed structures that are not certificates.
			throw new CertificateEncodingException("invalid certificate, cause: " + ex.getMessage());
		}
	}
}
