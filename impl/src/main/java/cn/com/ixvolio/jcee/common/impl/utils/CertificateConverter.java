/*
 * Converts X.509 certificates between DER, base64 and PEM text. Every parsing method ends in
 * fromBinary, which parses the DER with spongycastle once and then chooses the result type. SM2
 * certificates become SM2X509Certificate, and all others are parsed again by the default JCA
 * factory. The encoding methods go the other way, from getEncoded through base64 to PEM.
 */
package cn.com.ixvolio.jcee.common.impl.utils;

import cn.com.ixvolio.jcee.common.impl.x509.SM2X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.spongycastle.asn1.ASN1InputStream;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.gm.GMObjectIdentifiers;
import org.spongycastle.asn1.x509.Certificate;
import org.spongycastle.util.encoders.Base64;
import org.spongycastle.util.io.pem.PemObject;
import org.spongycastle.util.io.pem.PemReader;
import org.spongycastle.util.io.pem.PemWriter;

/**
 * 证书在二进制、base64、PEM格式之间的转换。公钥为SM2算法的证书转换为{@link SM2X509Certificate},
 * 其他证书由JCA解析。
 */
public class CertificateConverter {

	/**
	 * Takes base64 without PEM headers and wraps the decoded bytes as a CERTIFICATE PEM block.
	 */
	public static String toPEMString(String x509Certificate) throws IOException {
		StringWriter out = new StringWriter();
		PemWriter writer = new PemWriter(out);
		writer.writeObject(new PemObject("CERTIFICATE", Base64.decode(x509Certificate)));
		// Closing flushes the buffered writer; without it the returned string could be incomplete.
		writer.close();
		return out.toString();
	}

	public static String toPEMString(X509Certificate x509Certificate) throws CertificateEncodingException {
		try {
			return toPEMString(toBase64String(x509Certificate));
		} catch (IOException ex) {
			// An IOException from the in-memory writer is reported as the
			// CertificateEncodingException this method declares.
			throw new CertificateEncodingException(ex.getMessage());
		}
	}

	/**
	 * @return 不带PEM头尾的base64字符串
	 */
	public static String toBase64String(X509Certificate x509Certificate) throws CertificateEncodingException {
		return Base64.toBase64String(x509Certificate.getEncoded());
	}

	public static X509Certificate fromBase64(String data) throws CertificateException {
		byte[] binary;
		try {
			// Malformed base64 surfaces as a runtime exception from the decoder and is turned into
			// CertificateException.
			binary = Base64.decode(data);
		} catch (RuntimeException ex) {
			throw new CertificateException("invalid base64 certificate, cause: " + ex.getMessage());
		}
		return fromBinary(binary);
	}

	public static X509Certificate fromBase64(byte[] data) throws CertificateException {
		// The bytes are turned into text with the platform default charset before base64 decoding.
		return fromBase64(new String(data));
	}

	public static X509Certificate fromBinary(byte[] data) throws CertificateException {
		Certificate certificate;
		try {
			certificate = Certificate.getInstance(data);
		} catch (RuntimeException ex) {
			throw new CertificateException("invalid certificate, cause: " + ex.getMessage());
		}
		// SM2 certificates are recognised by key algorithm parameters that name the sm2p256v1
		// curve; ordinary EC or RSA certificates do not match and fall through.
		if (GMObjectIdentifiers.sm2p256v1.equals(certificate.getSubjectPublicKeyInfo().getAlgorithm().getParameters())) {
			return new SM2X509Certificate(certificate);
		}
		// The original bytes are parsed again, not the spongycastle object, so the JCA factory
		// sees exactly the input.
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
				new ByteArrayInputStream(data));
	}

	/**
	 * 从输入流读取一个DER编码的证书, 不关闭输入流。
	 */
	public static X509Certificate fromInputStream(InputStream data) throws CertificateException {
		try {
			// Reads a single ASN.1 object, so any bytes after the first certificate stay in the
			// stream; the object is re-encoded before parsing.
			ASN1Primitive certificate = new ASN1InputStream(data).readObject();
			if (certificate == null) {
				throw new CertificateException("no certificate in stream");
			}
			return fromBinary(certificate.getEncoded());
		} catch (IOException ex) {
			throw new CertificateException("failed to read certificate, cause: " + ex.getMessage());
		}
	}

	public static X509Certificate fromPEMString(String data) throws CertificateException {
		try {
			// Only the first PEM block is read, and its type label is not checked.
			PemObject pem = new PemReader(new StringReader(data)).readPemObject();
			if (pem == null) {
				throw new CertificateException("no pem certificate found");
			}
			return fromBinary(pem.getContent());
		} catch (IOException ex) {
			throw new CertificateException("failed to read pem certificate, cause: " + ex.getMessage());
		}
	}
}
