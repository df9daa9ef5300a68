/*
 * Extends the SpongyCastle PKCS#10 request with Base64, PEM and URL-encoded string output and a
 * signature self-check. validate verifies the stored signature over the encoded request info,
 * using the request's own public key and signature algorithm.
 */
package cn.com.ixvolio.jcee.cm.impl;

import cn.com.ixvolio.jcee.common.impl.SparkSignature;
import cn.com.ixvolio.jcee.common.impl.identifier.SparkAlgorithmIdentifier;
import cn.com.ixvolio.jcee.common.impl.key.SM2BCPublicKey;
import cn.com.ixvolio.jcee.utils.PublicKeyGenerator;
import cn.com.ixvolio.jcee.utils.StringFormatHelper;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.PublicKey;

import org.spongycastle.asn1.pkcs.CertificationRequest;

/**
 * PKCS10证书请求对象
 */
public class PKCS10CertificationRequest extends org.spongycastle.pkcs.PKCS10CertificationRequest 
{
	public PKCS10CertificationRequest(CertificationRequest certificationRequest)
	{
		super(certificationRequest);
	}
	
	public PKCS10CertificationRequest(byte[] encoded) throws IOException 
	{
		super(encoded);
	}

	public String toBase64String() throws IOException
	{
		return StringFormatHelper.toBase64String(this.getEncoded());
	}
	
	public String toPEMString() throws IOException
	{
		return StringFormatHelper.toPEMString(this.getEncoded(), StringFormatHelper.CERTIFICATE_REQUEST);
	}
	
	public String toURLEncodedString(String enc) throws IOException
	{
		// Base64 text can contain '+', '/' and '=', so it is URL-encoded with the enc charset. An
		// unsupported charset throws UnsupportedEncodingException, which is an IOException.
		return URLEncoder.encode(toBase64String(), enc);
	}
	
	public boolean validate()
	{
		try
		{
			CertificationRequest certificationRequest = this.toASN1Structure();
			byte[] signature = this.getSignature();
			byte[] data = certificationRequest.getCertificationRequestInfo().getEncoded();
			
			// Rebuilds the public key from the raw subject public key bits and verifies with the
			// request's own signature algorithm.
			byte[] keyBits = this.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
			String algorithm = SparkAlgorithmIdentifier.getAlgorithmName(this.getSignatureAlgorithm().getAlgorithm().getId());
			// Only the ECDSASM2withSM3 name builds an SM2 key from the raw bits. Every other
			// algorithm goes through PublicKeyGenerator.
			PublicKey publicKey = "ECDSASM2withSM3".equals(algorithm) ? new SM2BCPublicKey(keyBits)
					: PublicKeyGenerator.generate(keyBits);
			SparkSignature sig = SparkSignature.getInstance(algorithm);
			sig.initVerify(publicKey);
			sig.update(data);
			
			return sig.verify(signature);
		}
		catch (Exception e)
		{
			// Parse errors, unknown algorithms and key failures all end here, so false does not
			// tell a bad signature apart from an unreadable request.
			return false;
		}
	}
}
