/*
 * Builds an OCSP request for a certificate, given either as an X509Certificate or as a string that
 * is parsed first.
 */
package cn.com.ixvolio.jcee.common.sdk.ocsp;

import cn.com.ixvolio.jcee.common.sdk.utils.CertificateBuilder;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.spongycastle.cert.ocsp.OCSPException;
import org.spongycastle.cert.ocsp.OCSPReq;

public class OCSPRequestCreator {
	/**
	 * The string is parsed by CertificateBuilder, so bad input fails with CertificateException
	 * before any OCSP work begins. The parsed certificate then goes to the X509Certificate
	 * overload.
	 */
	public static OCSPReq buildOCSPRequest(final String cert) throws OCSPException, CertificateException {
		return buildOCSPRequest(CertificateBuilder.buildCertificate(cert));
	}

	public static OCSPReq buildOCSPRequest(final X509Certificate cert) throws OCSPException {
		return cn.com.ixvolio.jcee.common.impl.ocsp.OCSPRequestCreator.buildOCSPRequest(cert);
	}
}
