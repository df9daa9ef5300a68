/*
 * Reads the authority and subject key identifier extensions from certificates and computes a key
 * identifier from a public key. The string overloads take base64 certificates and go through
 * CertificateConverter. Both extension readers share one helper that unwraps the extension value.
 */
package cn.com.ixvolio.jcee.common.impl.utils;

import cn.com.ixvolio.jcee.common.impl.identifier.SparkAlgorithmIdentifier;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.x509.AuthorityKeyIdentifier;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.SubjectKeyIdentifier;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * 证书扩展及密钥标识。密钥标识为subjectPublicKey的SHA-1杂凑值(RFC 5280 4.2.1.2 方法1),
 * 与证书的使用者密钥标识、下级证书的颁发机构密钥标识一致。
 */
public class CertificateExtensionUtil {

	public static byte[] getAuthorityKeyIdentifier(String cert) throws IOException, CertificateException {
		return getAuthorityKeyIdentifier(CertificateConverter.fromBase64(cert));
	}

	/**
	 * @return 颁发机构密钥标识, 证书没有该扩展时返回null
	 */
	public static byte[] getAuthorityKeyIdentifier(X509Certificate cert) throws IOException {
		byte[] extension = getExtensionOctets(cert, Extension.authorityKeyIdentifier.getId());
		// An extension that carries only the issuer name and serial, without a key identifier,
		// also gives null.
		return extension == null ? null : AuthorityKeyIdentifier.getInstance(extension).getKeyIdentifier();
	}

	public static byte[] getSubjectKeyIdentifier(String cert) throws IOException, CertificateException {
		return getSubjectKeyIdentifier(CertificateConverter.fromBase64(cert));
	}

	/**
	 * @return 使用者密钥标识, 证书没有该扩展时返回null
	 */
	public static byte[] getSubjectKeyIdentifier(X509Certificate cert) throws IOException {
		byte[] extension = getExtensionOctets(cert, Extension.subjectKeyIdentifier.getId());
		return extension == null ? null : SubjectKeyIdentifier.getInstance(extension).getKeyIdentifier();
	}

	/**
	 * @return 公钥的密钥标识: subjectPublicKey的SHA-1杂凑值
	 */
	public static byte[] getKeyIdentifier(PublicKey publicKey) throws IOException {
		try {
			// Hashes only the contents of the subjectPublicKey bit string, not the whole
			// SubjectPublicKeyInfo, so the value can be compared with the identifiers stored in
			// certificates.
			return MessageDigest.getInstance("SHA-1").digest(
					getSubjectPublicKeyInfo(publicKey).getPublicKeyData().getBytes());
		} catch (NoSuchAlgorithmException ex) {
			throw new IOException(ex.getMessage(), ex);
		}
	}

	public static SubjectPublicKeyInfo getSubjectPublicKeyInfo(PublicKey publicKey) {
		// SM2 keys in RAW format carry just the key bits, so they are wrapped with the SM2
		// algorithm identifier; every other key must already encode as a SubjectPublicKeyInfo.
		if ("SM2".equalsIgnoreCase(publicKey.getAlgorithm()) && "RAW".equals(publicKey.getFormat())) {
			return new SubjectPublicKeyInfo(SparkAlgorithmIdentifier.SM2_PUBLIC_KEY_ALGORITHM, publicKey.getEncoded());
		}
		return SubjectPublicKeyInfo.getInstance(publicKey.getEncoded());
	}

	private static byte[] getExtensionOctets(X509Certificate cert, String oid) {
		byte[] value = cert.getExtensionValue(oid);
		// getExtensionValue returns the extnValue still wrapped in an OCTET STRING; this unwraps
		// it to the extension's own DER.
		return value == null ? null : ASN1OctetString.getInstance(value).getOctets();
	}
}
