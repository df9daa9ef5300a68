package cn.com.ixvolio.jcee.cm.impl;

import cn.com.ixvolio.jcee.utils.PublicKeyGenerator;
import cn.com.ixvolio.jcee.utils.StringFormatHelper;

import java.io.IOException;
import java.security.PublicKey;
import java.security.Signature;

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
		return StringFormatHelper.toPEMString(this.getEncoded(), 0);
	}
	
	public String toURLEncodedString(String enc)
	{
		// Always returns null; enc is ignored.
		return null;
	}
	
	public boolean validate()
	{
		try
		{
			CertificationRequest certificationRequest = this.toASN1Structure();
			byte[] signature = this.getSignature();
			byte[] data = certificationRequest.getCertificationRequestInfo().getEncoded();
			
			// Rebuilds the public key from the raw subject public key bits.
			PublicKey publicKey = PublicKeyGenerator.generate(this.getSubjectPublicKeyInfo().getPublicKeyData().getBytes());
			// Verifies using the plain "RSA" algorithm name instead of the request's own signature
			// algorithm, so SM2 requests fail here.
			Signature sig = Signature.getInstance("RSA");
			sig.initVerify(publicKey);
			sig.update(data);
			
			return sig.verify(signature);
		}
		catch (Exception e)
		{
			// Any error, including an unsupported key or a provider failure, is reported as an
			// invalid request.
			return false;
		}
	}
}
