/*
 * Builds an OCSP request for one certificate. The CertID is assembled by hand from that
 * certificate alone, so no issuer certificate is needed.
 */
package cn.com.ixvolio.jcee.common.impl.ocsp;

import cn.com.ixvolio.jcee.common.impl.utils.CertificateExtensionUtil;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;

import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.DERNull;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.ocsp.CertID;
import org.spongycastle.asn1.oiw.OIWObjectIdentifiers;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.cert.ocsp.CertificateID;
import org.spongycastle.cert.ocsp.OCSPException;
import org.spongycastle.cert.ocsp.OCSPReq;
import org.spongycastle.cert.ocsp.OCSPReqBuilder;

/**
 * 创建证书状态查询(OCSP)请求。CertID以SHA-1计算: issuerNameHash为证书颁发者名称的杂凑值,
 * issuerKeyHash为颁发者公钥的杂凑值, 即证书的颁发机构密钥标识。
 */
public class OCSPRequestCreator {

	public static OCSPReq buildOCSPRequest(X509Certificate cert) throws OCSPException {
		try {
			// The authority key identifier is used as the issuer key hash, so it must be present;
			// a certificate without it is refused.
			byte[] issuerKeyHash = CertificateExtensionUtil.getAuthorityKeyIdentifier(cert);
			if (issuerKeyHash == null) {
				throw new OCSPException("certificate has no authority key identifier");
			}
			// Hashes the DER encoding of the issuer name, which is what CertID's issuerNameHash
			// holds.
			byte[] issuerNameHash = MessageDigest.getInstance("SHA-1").digest(
					cert.getIssuerX500Principal().getEncoded());
			CertID certID = new CertID(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1, DERNull.INSTANCE),
					new DEROctetString(issuerNameHash), new DEROctetString(issuerKeyHash),
					new ASN1Integer(cert.getSerialNumber()));
			return new OCSPReqBuilder().addRequest(new CertificateID(certID)).build();
		} catch (OCSPException ex) {
			// Rethrown unchanged so that the missing-identifier error is not wrapped a second time
			// by the generic handler below.
			throw ex;
		} catch (Exception ex) {
			throw new OCSPException("failed to build ocsp request, cause: " + ex.getMessage(), ex);
		}
	}
}
