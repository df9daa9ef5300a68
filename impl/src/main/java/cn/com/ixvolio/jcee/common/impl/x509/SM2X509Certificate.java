/*
 * Adapts a certificate with an SM2 public key, parsed by spongycastle, to the JCA X509Certificate
 * API. Almost every getter delegates to a wrapped X509CertificateObject. Only getPublicKey and the
 * verify methods differ: they return the library's SM2BCPublicKey and check signatures with
 * SparkSignature. CertificateConverter.fromBinary creates these objects for certificates on the
 * sm2p256v1 curve, so getPublicKey on them yields a key that EnvelopedDataGenerator sends down its
 * SM2 path.
 */
package cn.com.ixvolio.jcee.common.impl.x509;

import cn.com.ixvolio.jcee.common.impl.SparkSignature;
import cn.com.ixvolio.jcee.common.impl.key.SM2BCPublicKey;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.spongycastle.asn1.x509.Certificate;
import org.spongycastle.jce.provider.X509CertificateObject;

/**
 * 公钥为SM2算法的X.509证书。证书内容由spongycastle解析; 公钥为{@link SM2BCPublicKey},
 * verify以SM3WithSM2算法验证证书签名。
 */
public class SM2X509Certificate extends X509Certificate {

	private static final long serialVersionUID = 1L;

	/**
	 * Delegate for all standard certificate fields, built from the same parsed structure as the
	 * public key.
	 */
	private final X509CertificateObject certificate;

	private final SM2BCPublicKey publicKey;

	/**
	 * Throws CertificateParsingException if the public key bits do not form a usable SM2 key, so a
	 * certificate object never exists without its key.
	 */
	public SM2X509Certificate(Certificate certificate) throws CertificateParsingException {
		this.certificate = new X509CertificateObject(certificate);
		try {
			// Built from the raw subjectPublicKey bits rather than from the wrapped object's key.
			this.publicKey = new SM2BCPublicKey(certificate.getSubjectPublicKeyInfo().getPublicKeyData().getBytes());
		} catch (InvalidKeyException ex) {
			throw new CertificateParsingException(ex.getMessage());
		}
	}

	public PublicKey getPublicKey() {
		return publicKey;
	}

	/**
	 * Verifies the signature over the DER TBSCertificate with the given key; a mismatch throws
	 * SignatureException rather than returning, as the X509Certificate contract requires.
	 */
	public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
			SignatureException {
		// The signature algorithm is fixed here; the certificate's own signature algorithm OID is
		// not consulted.
		SparkSignature signature = SparkSignature.getInstance("ECDSASM2withSM3");
		signature.initVerify(key);
		signature.update(getTBSCertificate());
		if (!signature.verify(getSignature())) {
			throw new SignatureException("certificate does not verify with supplied key");
		}
	}

	/**
	 * The provider name is ignored, and verification always goes through SparkSignature.
	 */
	public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
			InvalidKeyException, SignatureException {
		verify(key);
	}

	/**
	 * The Provider object is ignored in the same way.
	 */
	public void verify(PublicKey key, Provider sigProvider) throws CertificateException, NoSuchAlgorithmException,
			InvalidKeyException, SignatureException {
		verify(key);
	}

	/**
	 * Returns the DER encoding held by the delegate, which CertificateExtensionUtil and
	 * CertificateStandardizedUtil parse again.
	 */
	public byte[] getEncoded() throws CertificateEncodingException {
		return certificate.getEncoded();
	}

	public String toString() {
		return certificate.toString();
	}

	/**
	 * Checks against the current time via the delegate.
	 */
	public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
		certificate.checkValidity();
	}

	public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
		certificate.checkValidity(date);
	}

	public int getVersion() {
		return certificate.getVersion();
	}

	public BigInteger getSerialNumber() {
		return certificate.getSerialNumber();
	}

	public Principal getIssuerDN() {
		return certificate.getIssuerDN();
	}

	public X500Principal getIssuerX500Principal() {
		return certificate.getIssuerX500Principal();
	}

	public Principal getSubjectDN() {
		return certificate.getSubjectDN();
	}

	public X500Principal getSubjectX500Principal() {
		return certificate.getSubjectX500Principal();
	}

	public Date getNotBefore() {
		return certificate.getNotBefore();
	}

	public Date getNotAfter() {
		return certificate.getNotAfter();
	}

	public byte[] getTBSCertificate() throws CertificateEncodingException {
		return certificate.getTBSCertificate();
	}

	public byte[] getSignature() {
		return certificate.getSignature();
	}

	public String getSigAlgName() {
		return certificate.getSigAlgName();
	}

	public String getSigAlgOID() {
		return certificate.getSigAlgOID();
	}

	public byte[] getSigAlgParams() {
		return certificate.getSigAlgParams();
	}

	public boolean[] getIssuerUniqueID() {
		return certificate.getIssuerUniqueID();
	}

	public boolean[] getSubjectUniqueID() {
		return certificate.getSubjectUniqueID();
	}

	public boolean[] getKeyUsage() {
		return certificate.getKeyUsage();
	}

	public int getBasicConstraints() {
		return certificate.getBasicConstraints();
	}

	public boolean hasUnsupportedCriticalExtension() {
		return certificate.hasUnsupportedCriticalExtension();
	}

	public Set<String> getCriticalExtensionOIDs() {
		return certificate.getCriticalExtensionOIDs();
	}

	public Set<String> getNonCriticalExtensionOIDs() {
		return certificate.getNonCriticalExtensionOIDs();
	}

	public byte[] getExtensionValue(String oid) {
		return certificate.getExtensionValue(oid);
	}
}
