/*
 * Builds, merges and verifies PKCS#7 signed data. Instance methods forward to one wrapped impl
 * signer, so calls such as initSign, addSigner, addCertificates, update and the chain settings all
 * shape the result of a later sign, pkcs7Sign or pkcs7ChainCert on the same object. The static
 * buildCMSSignedData stands apart and uses a separate impl instance.
 */
package cn.com.ixvolio.jcee.common.sdk.pkcs7;

import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import org.spongycastle.asn1.cms.SignerInfo;
import org.spongycastle.cms.CMSSignedData;

public class PKCS7Signature {
	/**
	 * Created in the constructor and shared by every instance method; one wrapper keeps a single
	 * signing state.
	 */
	private cn.com.ixvolio.jcee.common.impl.pkcs7.PKCS7Signature pkcs7Signature;

	public PKCS7Signature() {
		this.pkcs7Signature = new cn.com.ixvolio.jcee.common.impl.pkcs7.PKCS7Signature();
	}

	public void initSign(final PrivateKey privateKey) {
		this.pkcs7Signature.initSign(privateKey);
	}

	public void addSigner(final X509Certificate signCert) {
		this.pkcs7Signature.addSigner(signCert);
	}

	public void addCertificates(final List<X509Certificate> certList) {
		this.pkcs7Signature.addCertificates(certList);
	}

	public void update(final byte[] data) {
		this.pkcs7Signature.update(data);
	}

	public void setChainCertPKCS7(final boolean isChainCertPKCS7) {
		this.pkcs7Signature.setChainCertPKCS7(isChainCertPKCS7);
	}

	/**
	 * The raw Map is passed through untyped, so its key and value types are whatever the impl
	 * expects.
	 */
	public void setChainCertAttributes(final Map chainCertAttributes) {
		this.pkcs7Signature.setChainCertAttributes(chainCertAttributes);
	}

	public byte[] sign() throws SignatureException {
		return this.pkcs7Signature.sign();
	}

	public CMSSignedData pkcs7Sign() throws SignatureException, CertificateEncodingException {
		return this.pkcs7Signature.pkcs7Sign();
	}

	public CMSSignedData pkcs7ChainCert() throws SignatureException, CertificateEncodingException {
		return this.pkcs7Signature.pkcs7ChainCert();
	}

	/**
	 * Combines several encoded PKCS#7 blobs into one CMSSignedData; the attach flag is handed to
	 * the impl unchanged.
	 */
	public CMSSignedData mergePkcs7(final List<byte[]> pkcs7List, final boolean attach) throws SignatureException, CertificateEncodingException {
		return this.pkcs7Signature.mergePkcs7(pkcs7List, attach);
	}

	/**
	 * 创建一个新的SignedData
	 * 
	 * @param data		被签名的原文二进制数据
	 * @param signerInfo	签名者信息
	 * @param certList		签名证书
	 * @return CMSSignedData	签名的PKCS#7 SignedData
	 */
	public static CMSSignedData buildCMSSignedData(final byte[] data, final SignerInfo signerInfo, final List<X509Certificate> certList) throws SignatureException {
		// Stays null only if the impl call throws, in which case the method exits through the
		// catch below.
		CMSSignedData cmsSignedData = null;
		try {
			// A throwaway impl instance is used, so nothing set on a wrapper (signer, key,
			// certificates) affects this result.
			cmsSignedData = new cn.com.ixvolio.jcee.common.impl.pkcs7.PKCS7Signature().buildCMSSignedData(data, signerInfo, certList);
		} catch (CertificateEncodingException e) {
			// The certificate encoding error is rewrapped with its message and cause kept, so
			// callers handle only SignatureException.
			throw new SignatureException(e.getMessage(), e);
		}
		return cmsSignedData;
	}

	/**
	 * Unlike the no-argument pkcs7Sign, this overload declares only SignatureException.
	 */
	public CMSSignedData pkcs7Sign(final boolean attach) throws SignatureException {
		return this.pkcs7Signature.pkcs7Sign(attach);
	}

	public byte[] sign(final boolean attach) throws SignatureException {
		return this.pkcs7Signature.sign(attach);
	}

	/**
	 * Takes the signed data as a String and returns the impl verdict; failures beyond a false
	 * result come back as SignatureException.
	 */
	public boolean verify(final String pkcs7Data) throws SignatureException {
		return this.pkcs7Signature.verify(pkcs7Data);
	}

	/**
	 * The getters read back from the wrapped impl, so their values depend on earlier calls on this
	 * same object.
	 */
	public X509Certificate getSignerCert() {
		return this.pkcs7Signature.getSignerCert();
	}

	public byte[] getPrimaryContent() {
		return this.pkcs7Signature.getPrimaryContent();
	}
}
