/*
 * Entry points for parsing certificates, certificate paths and CRLs. Single certificates go
 * through CertificateConverter, so SM2 certificates come back as SM2X509Certificate. Paths use a
 * private spongycastle provider instance, and CRLs use the default JCA factory.
 */
package cn.com.ixvolio.jcee.common.impl.utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * 从二进制数组、输入流或base64字符串中解析证书、证书路径和CRL。
 */
public final class CertificateBuilder {

	/** 证书路径由spongycastle解析, 以支持SM2证书; 该提供者不注册到JCA */
	private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

	public static X509Certificate buildCertificate(byte[] x509Binary) throws CertificateException {
		return CertificateConverter.fromBinary(x509Binary);
	}

	public static X509Certificate buildCertificate(InputStream ins) throws CertificateException {
		return CertificateConverter.fromInputStream(ins);
	}

	public static X509Certificate buildCertificate(String certValue) throws CertificateException {
		return CertificateConverter.fromBase64(certValue);
	}

	public static CertPath buildCertificatePath(InputStream ins) throws CertificateException {
		// The provider object is passed directly, which works without registering it.
		return CertificateFactory.getInstance("X.509", PROVIDER).generateCertPath(ins);
	}

	public static CertPath buildCertificatePath(byte[] pathBinary) throws CertificateException {
		return buildCertificatePath(new ByteArrayInputStream(pathBinary));
	}

	public static X509CRL buildX509Crl(byte[] crlBinary) throws CRLException {
		try {
			return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(crlBinary));
		} catch (CertificateException ex) {
			// A factory lookup failure is reported as CRLException so that callers handle one
			// exception type; only the message is kept.
			throw new CRLException(ex.getMessage());
		}
	}
}
