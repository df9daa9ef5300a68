/*
 * Builds PKCS#10 certification requests from a subject, an optional extension list and a public
 * key, signed by a local private key, a ContentSigner or a SignCallBack. Each path encodes a
 * CertificationRequestInfo to DER, obtains signature bytes over that encoding, then wraps info, an
 * algorithm identifier and a DERBitString of the signature into a CertificationRequest. Keys whose
 * algorithm name is "RSA" (or whose info carries the rsaEncryption OID) keep their own encoding;
 * every other key goes down the SM2 path, re-encoded from its EC point under the SM2 public key
 * identifier. Methods are static and share no state. Failures inside the main paths are rethrown
 * as SecurityException carrying the cause's message.
 */
package cn.com.ixvolio.jcee.common.impl.pkcs10;

import cn.com.ixvolio.jcee.common.impl.SparkSignature;
import cn.com.ixvolio.jcee.common.impl.identifier.SparkAlgorithmIdentifier;
import cn.com.ixvolio.jcee.common.impl.key.SM2BCPublicKey;

import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.List;

import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1Set;
import org.spongycastle.asn1.DERBitString;
import org.spongycastle.asn1.pkcs.Attribute;
import org.spongycastle.asn1.pkcs.CertificationRequest;
import org.spongycastle.asn1.pkcs.CertificationRequestInfo;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.spongycastle.jce.interfaces.ECPrivateKey;
import org.spongycastle.jce.interfaces.ECPublicKey;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.pkcs.PKCS10CertificationRequest;

public class PKCS10CertificateRequestBuilder {
	
	/**
	 * Wraps the key's point Q in an SM2BCPublicKey so the public key info is labelled with the SM2
	 * algorithm identifier rather than the generic EC one; no attributes are included.
	 */
	public static CertificationRequestInfo buildCertificationRequestInfo(
			X500Name subject,
			BCECPublicKey pubKey
	){
		SM2BCPublicKey smPub = new SM2BCPublicKey(pubKey
				.getQ());
		SubjectPublicKeyInfo info = new SubjectPublicKeyInfo(
				SparkAlgorithmIdentifier.SM2_PUBLIC_KEY_ALGORITHM, smPub.getEncoded());
	  	return new CertificationRequestInfo(subject, info, null);
	}
	
	/**
	 * Builds the info without extensions, then signs it through the ECPublicKey overload below,
	 * which receives the same BCECPublicKey as its public key.
	 */
	public static PKCS10CertificationRequest buildPKCS10CertificationRequest(
			X500Name subject,
			BCECPublicKey pubKey,
			ECPrivateKey priKey
	)throws SignatureException, InvalidKeyException{
	  CertificationRequestInfo certReqInfo = buildCertificationRequestInfo(subject, pubKey);
	  return new PKCS10CertificationRequest(buildCertificationRequest(certReqInfo, pubKey, priKey));
	  }
	
	public static CertificationRequest buildCertificationRequest(  
	CertificationRequestInfo requestInfo,ECPublicKey pubKey, ECPrivateKey priKey)  
		    throws InvalidKeyException, SignatureException {  
		     // Any failure, including the declared checked exceptions, ends in the catch block
		     // below and leaves as a SecurityException.
		     CertificationRequest request = null; 
		    try {  
		    // Calls run in the order initSign, update and sign, and sign is handed the SM2 form of
		    // the public key as well as the private key set in initSign.
		    SparkSignature sm2Sign = SparkSignature.getInstance(
				 "ECDSASM2withSM3");
			sm2Sign.initSign(priKey);
			sm2Sign.update(requestInfo.getEncoded());
			SM2BCPublicKey sm2BCPublicKey = new SM2BCPublicKey(
					pubKey.getQ());
			byte[] signatures = sm2Sign
					.sign(sm2BCPublicKey);
			// The signature identifier is fixed to SM3 with SM2 whatever the key, so only SM2 keys
			// yield a consistent request.
			request = new CertificationRequest(requestInfo,SparkAlgorithmIdentifier.SM3_WITH_SM2_ENCRYPTION_ALGORITHM,  
			new DERBitString(signatures));  
		    return request;  
		    } catch (Exception e) {  
		     // This overload alone prints the stack trace before rethrowing.
		     e.printStackTrace();  
		     throw new SecurityException(
					"failed to build certification request. " + e.getMessage());
		    }  
	}  
	
	/**
	 * Passing a null extension list means buildExtension returns null and the request has no
	 * attributes; overload resolution picks the PrivateKey variant because priKey is typed
	 * PrivateKey.
	 */
	public static CertificationRequest buildCertificationRequest(
			X500Name subject,
			PublicKey pubKey,
			PrivateKey priKey
			)throws InvalidKeyException,SignatureException{
		return buildCertificationRequest(subject, null, pubKey, priKey);
	}
	
	/**
	 * The signer decides the actual signature bytes. For RSA the algorithm identifier written here is
	 * the signer's own; for anything else it is SM3 with SM2, so the signer has to produce a matching
	 * signature.
	 */
	public static CertificationRequest buildCertificationRequest(
			X500Name subject,
			List<Extension> extensionRequest,
			PublicKey pubKey,
			ContentSigner signer
			){
		CertificationRequest request = null; 
		// Computed before the branch so both key types carry the same extensionRequest attribute,
		// or none when the list is null or empty.
		ASN1Set attributes = buildExtension(extensionRequest);
		OutputStream outputStream = null;
		try{
			//RSA
		if(pubKey.getAlgorithm().equalsIgnoreCase("RSA")) {	
			// Re-parses the key's own X.509 encoding, so the RSA key info is copied as the
			// provider encoded it.
			org.spongycastle.asn1.x509.SubjectPublicKeyInfo info = org.spongycastle.asn1.x509.SubjectPublicKeyInfo.getInstance(pubKey
					.getEncoded());
			CertificationRequestInfo requestInfo = new CertificationRequestInfo(subject,
					info, attributes);
			// The full DER encoding must be written to the signer's stream before getSignature is
			// called, because the signer signs only what it has been fed.
			outputStream = signer.getOutputStream();
			outputStream.write(requestInfo.getEncoded());
			byte[] signature = signer.getSignature();
			
			// Unlike the SM2 branch, the identifier comes from the signer, so an RSA signer picks
			// its own digest.
			request = new CertificationRequest(requestInfo, 
			signer.getAlgorithmIdentifier(),  
			new DERBitString(signature));  
			
			return request;  
			
		}else {//SM2
            
			 SM2BCPublicKey	sm2BCPublicKey=null;
			
			// An SM2BCPublicKey is used as is; any other non-RSA key must be a BCECPublicKey, or
			// the cast throws and is reported as a SecurityException.
			if(pubKey instanceof SM2BCPublicKey){
				sm2BCPublicKey = (SM2BCPublicKey)pubKey;
			}else{
				sm2BCPublicKey = new SM2BCPublicKey(
						((BCECPublicKey)pubKey).getQ());
			}
		   
		SubjectPublicKeyInfo info = new SubjectPublicKeyInfo(
				SparkAlgorithmIdentifier.SM2_PUBLIC_KEY_ALGORITHM, sm2BCPublicKey.getEncoded());
		CertificationRequestInfo requestInfo = new CertificationRequestInfo(subject,
				info, attributes);
		
		outputStream = signer.getOutputStream();
		outputStream.write(requestInfo.getEncoded());
		byte[] signature = signer.getSignature();
		
		request = new CertificationRequest(requestInfo,
				SparkAlgorithmIdentifier.SM3_WITH_SM2_ENCRYPTION_ALGORITHM,
				new DERBitString(signature));  
		return request;  
		}
		}catch(Exception e) {
			// Also catches the IOException that writing to the signer's stream may throw.
			throw new SecurityException(
					"failed to build certification request. " + e.getMessage());
		}
}

	/**
	 * Returns null for a null or empty list. Otherwise it returns a single pkcs-9 extensionRequest
	 * attribute whose one value is an Extensions sequence holding the list in order.
	 */
	private static ASN1Set buildExtension(List<Extension> extensionRequest) {
		ASN1Set attributes = null;
		if(extensionRequest != null && extensionRequest.size() > 0){
			Extension[] extensions = new Extension[extensionRequest
					.size()];
			extensionRequest.toArray(extensions);
			// The attribute value is a set holding one Extensions sequence; for example two
			// extensions give one attribute, one set entry and one Extensions of length two.
			Attribute attribute = new Attribute(
					PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
					new org.spongycastle.asn1.DERSet(new org.spongycastle.asn1.x509.Extensions(extensions)));
			ASN1EncodableVector vec = new ASN1EncodableVector();
			vec.add(attribute);
			// The outer set holds exactly one attribute, as built above.
			attributes = new org.spongycastle.asn1.DERSet(vec);
		}
		return attributes;
	}
	
	public static CertificationRequest buildCertificationRequest(  
		    X500Name subject, List<Extension> extensionRequest,PublicKey pubKey,PrivateKey priKey)  
		    throws InvalidKeyException, SignatureException { 
		     CertificationRequest request = null; 
		     ASN1Set attributes = buildExtension(extensionRequest);
		   
		    try{
		    //	RSA
	    	if(pubKey.getAlgorithm().equalsIgnoreCase("RSA")) {	
	    		// The RSA branch signs locally with SHA256withRSA from the default JCA providers.
	    		org.spongycastle.asn1.x509.SubjectPublicKeyInfo info = org.spongycastle.asn1.x509.SubjectPublicKeyInfo.getInstance(pubKey
					.getEncoded());
			CertificationRequestInfo requestInfo = new CertificationRequestInfo(subject,
					info, attributes);
	    		Signature signature = Signature.getInstance("SHA256WITHRSA");
	    		 signature.initSign(priKey);
	    		 signature.update(requestInfo.getEncoded());
	 			byte[] signatures = signature.sign();
	 			// The identifier sha256WithRSAEncryption with NULL parameters matches the
	 			// SHA256WITHRSA signature computed just above.
	 			request = new CertificationRequest(requestInfo, 
	    			new AlgorithmIdentifier(
	    					PKCSObjectIdentifiers.sha256WithRSAEncryption,
	    					org.spongycastle.asn1.DERNull.INSTANCE
	    					),  
	    			new DERBitString(signatures));  
	     return request;  
		}else { //SM2

		// Non-RSA keys must be BCECPublicKey here; the private key is passed to SparkSignature
		// unchecked.
		SM2BCPublicKey	sm2BCPublicKey = new SM2BCPublicKey(
					((BCECPublicKey)pubKey).getQ());
		SubjectPublicKeyInfo info = new SubjectPublicKeyInfo(
				SparkAlgorithmIdentifier.SM2_PUBLIC_KEY_ALGORITHM, sm2BCPublicKey.getEncoded());
		CertificationRequestInfo requestInfo = new CertificationRequestInfo(subject,
				info, attributes);

		SparkSignature sm2Sign = SparkSignature.getInstance(
		 "ECDSASM2withSM3");
		sm2Sign.initSign(priKey);
		sm2Sign.update(requestInfo.getEncoded());

		// The same SM2 key object that went into the request info is given to sign, so the
		// signature is computed with the public key that the request declares.
		byte[] signatures = sm2Sign.sign(sm2BCPublicKey);
		
		request = new CertificationRequest(requestInfo, 
		SparkAlgorithmIdentifier.SM3_WITH_SM2_ENCRYPTION_ALGORITHM,  
		new DERBitString(signatures));  
		return request;  
		}
    	}catch(Exception e){
		     // Wraps every failure, so callers see SecurityException rather than the declared
		     // InvalidKeyException or SignatureException.
		     throw new SecurityException(
						"failed to build certification request. " + e.getMessage());
		}
}  
	
	/**
	 * Delegates through the three-argument overload, so the request has no extensions and the key
	 * type picks RSA or SM2 signing.
	 */
	public static PKCS10CertificationRequest buildPKCS10CertificationRequest(
			X500Name subject,
			PublicKey pubKey,
			PrivateKey priKey) throws InvalidKeyException, SignatureException{
		return new PKCS10CertificationRequest(buildCertificationRequest(subject, pubKey, priKey));
	}

	/**
	 * 通过回调模式创建pkcs10请求
	 * @param subject 证书主题
	 * @param extensionRequest 扩展属性
	 * @param pubKey 公钥
	 * @param callBack 回调签名实现
	 * @return CertificationRequest 证书请求，回调为空时返回null
	 * @throws InvalidKeyException
	 * @throws SignatureException
	 */
	public static CertificationRequest buildCertificationRequestCallback(
		    X500Name subject, List<Extension> extensionRequest,PublicKey pubKey,SignCallBack callBack)  
		    throws InvalidKeyException, SignatureException { 
		     CertificationRequest request = null; 
		     // Returns before touching the key or the extensions, so a null callback yields null
		     // even when other arguments are invalid.
		     if(callBack == null){
		    	 return null;
		     }
		     ASN1Set attributes = buildExtension(extensionRequest);
			byte[] signature = null;

			try {
				// RSA
				if (pubKey.getAlgorithm().equalsIgnoreCase("RSA")) {
					org.spongycastle.asn1.x509.SubjectPublicKeyInfo info = org.spongycastle.asn1.x509.SubjectPublicKeyInfo
							.getInstance(pubKey.getEncoded());
					CertificationRequestInfo requestInfo = new CertificationRequestInfo(
							subject, info, attributes);
					// The callback receives the DER encoding of the info and the key info placed
					// in it, and its bytes are inserted unchanged.
					signature=callBack.getSignature(requestInfo.getEncoded(),info);
					// The identifier is sha1WithRSAEncryption, so the callback's bytes must be a
					// SHA1withRSA signature for the request to verify; the PrivateKey path uses
					// SHA-256 instead.
					request = new CertificationRequest(requestInfo,
							new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1WithRSAEncryption,
									org.spongycastle.asn1.DERNull.INSTANCE),
							new DERBitString(signature));
					return request;
				} else { // SM2
					// Non-RSA keys must be BCECPublicKey; the cast is inside the try, so a
					// mismatch surfaces as SecurityException.
					SM2BCPublicKey sm2BCPublicKey = new SM2BCPublicKey(
							((BCECPublicKey) pubKey).getQ());
					SubjectPublicKeyInfo info = new SubjectPublicKeyInfo(
							SparkAlgorithmIdentifier.SM2_PUBLIC_KEY_ALGORITHM,
							sm2BCPublicKey.getEncoded());
					CertificationRequestInfo requestInfo = new CertificationRequestInfo(
							subject, info, attributes);
					signature=callBack.getSignature(requestInfo.getEncoded(),info);
					request = new CertificationRequest(
							requestInfo,
							SparkAlgorithmIdentifier.SM3_WITH_SM2_ENCRYPTION_ALGORITHM,
							new DERBitString(signature));
					return request;
				}
			} catch (Exception e) {
				throw new SecurityException(
						"failed to build certification request. " + e.getMessage());
			}  
}
	
	
	/**
	 * 通过回调模式创建pkcs10请求
	 * @param subject 证书主题
	 * @param extensionRequest 扩展属性
	 * @param subjectPublicKeyInfo 公钥数据
	 * @param callBack 回调签名实现
	 * @return CertificationRequest 证书请求，回调为空时返回null
	 * @throws InvalidKeyException
	 * @throws SignatureException
	 */
	public static CertificationRequest buildCertificationRequestCallback(  
		    X500Name subject, List<Extension> extensionRequest,SubjectPublicKeyInfo subjectPublicKeyInfo,SignCallBack callBack)  
		    throws InvalidKeyException, SignatureException { 
		     CertificationRequest request = null; 
		     if(callBack == null){
		    	 return null;
		     }
		     ASN1Set attributes = buildExtension(extensionRequest);
			byte[] signature = null;

			try {
				// RSA
				if (subjectPublicKeyInfo.getAlgorithm().getAlgorithm().equals(PKCSObjectIdentifiers.rsaEncryption)) {				
					CertificationRequestInfo requestInfo = new CertificationRequestInfo(
							subject, subjectPublicKeyInfo, attributes);
					signature=callBack.getSignature(requestInfo.getEncoded(),subjectPublicKeyInfo);
					request = new CertificationRequest(requestInfo,
							new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1WithRSAEncryption,
									org.spongycastle.asn1.DERNull.INSTANCE),
							new DERBitString(signature));
					
				} else { // SM2
					// The supplied info is used as given, without re-encoding it under the SM2
					// identifier as the PublicKey variant does.
					CertificationRequestInfo requestInfo = new CertificationRequestInfo(
							subject, subjectPublicKeyInfo, attributes);
					signature=callBack.getSignature(requestInfo.getEncoded(), subjectPublicKeyInfo);
					request = new CertificationRequest(
							requestInfo,
							SparkAlgorithmIdentifier.SM3_WITH_SM2_ENCRYPTION_ALGORITHM,
							new DERBitString(signature));
				}
				// Both branches fall through to this single return.
				return request;				
			} catch (Exception e) {
				throw new SecurityException(
						"failed to build certification request. " + e.getMessage());
			}  
}
	

	
	public static PKCS10CertificationRequest buildPKCS10CertificationRequest(
			X500Name subject,
			PublicKey pubKey,
			SignCallBack callBack
			) throws InvalidKeyException, SignatureException{
		// Passes a null extension list, so the request has no attributes; the callback is
		// forwarded unchanged.
		return new PKCS10CertificationRequest(buildCertificationRequestCallback(subject,null, pubKey, callBack));
	}
	
	
	public static PKCS10CertificationRequest buildPKCS10CertificationRequest(
			X500Name subject,
			SubjectPublicKeyInfo subjectPublicKeyInfo,
			SignCallBack callBack
			) throws InvalidKeyException, SignatureException{
		// Same as the PublicKey form, but the key info is embedded exactly as supplied.
		return new PKCS10CertificationRequest(buildCertificationRequestCallback(subject,null, subjectPublicKeyInfo, callBack));
	}


}
