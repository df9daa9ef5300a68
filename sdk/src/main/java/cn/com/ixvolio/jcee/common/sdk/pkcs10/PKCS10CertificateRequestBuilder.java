/*
 * Static builders for PKCS#10 certification requests from a subject name and a key pair. Each
 * builder comes in two result forms: the PKCS10CertificationRequest holder, and the bare ASN.1
 * CertificationRequest structure. Overloads for spongycastle EC key types and for generic JCA keys
 * all forward to the impl builder.
 */
package cn.com.ixvolio.jcee.common.sdk.pkcs10;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

import org.spongycastle.asn1.pkcs.CertificationRequest;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.spongycastle.jce.interfaces.ECPrivateKey;
import org.spongycastle.pkcs.PKCS10CertificationRequest;

public class PKCS10CertificateRequestBuilder {
	/**
	 * Java picks this overload only when the arguments' compile-time types are BCECPublicKey and
	 * ECPrivateKey. The same EC keys held in PublicKey or PrivateKey variables go to the generic
	 * overload below.
	 */
	public static PKCS10CertificationRequest buildPKCS10CertificationRequest(final X500Name x500Name, final BCECPublicKey publicKey, final ECPrivateKey privateKey) throws SignatureException, InvalidKeyException {
		return cn.com.ixvolio.jcee.common.impl.pkcs10.PKCS10CertificateRequestBuilder.buildPKCS10CertificationRequest(x500Name, publicKey, privateKey);
	}

	/**
	 * Same inputs as the EC overload above, but it returns the ASN.1 CertificationRequest instead
	 * of the holder class.
	 */
	public static CertificationRequest buildCertificationRequest(final X500Name x500Name, final BCECPublicKey publicKey, final ECPrivateKey privateKey) throws SignatureException, InvalidKeyException {
		return cn.com.ixvolio.jcee.common.impl.pkcs10.PKCS10CertificateRequestBuilder.buildCertificationRequest(x500Name, publicKey, privateKey);
	}

	/**
	 * Generic JCA overload. It declares the same two checked exceptions as the EC form, only in a
	 * different order.
	 */
	public static PKCS10CertificationRequest buildPKCS10CertificationRequest(final X500Name x500Name, final PublicKey publicKey, final PrivateKey privateKey) throws InvalidKeyException, SignatureException {
		return cn.com.ixvolio.jcee.common.impl.pkcs10.PKCS10CertificateRequestBuilder.buildPKCS10CertificationRequest(x500Name, publicKey, privateKey);
	}

	/**
	 * Generic JCA counterpart that returns the ASN.1 CertificationRequest.
	 */
	public static CertificationRequest buildCertificationRequest(final X500Name x500Name, final PublicKey publicKey, final PrivateKey privateKey) throws InvalidKeyException, SignatureException {
		return cn.com.ixvolio.jcee.common.impl.pkcs10.PKCS10CertificateRequestBuilder.buildCertificationRequest(x500Name, publicKey, privateKey);
	}
}
