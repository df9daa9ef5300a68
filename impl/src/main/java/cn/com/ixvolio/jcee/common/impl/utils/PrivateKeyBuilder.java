/*
 * Builds JCE private keys from encoded key material. RSA keys in PKCS#8 DER form are delegated to
 * RSAPrivateKeyGenerator, and elliptic-curve keys are built on the domain parameters supplied by
 * ECDomainParametersHelper. buildSparkECPrivateKey parses a nested ASN.1 structure and pulls out
 * the private scalar and, when present, the packed public point. If the point is absent it derives
 * the point from the scalar, and it returns both keys together in a SparkECPrivateKey.
 * buildBCECPrivateKey skips parsing and treats its bytes as the raw scalar.
 */
package cn.com.ixvolio.jcee.common.impl.utils;

import cn.com.ixvolio.jcee.common.impl.key.ECDomainParametersHelper;
import cn.com.ixvolio.jcee.common.impl.key.RSAPrivateKeyGenerator;
import cn.com.ixvolio.jcee.common.impl.key.SM2BCPublicKey;
import cn.com.ixvolio.jcee.common.impl.key.SparkECPrivateKey;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.util.Enumeration;

import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DERBitString;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERTaggedObject;
import org.spongycastle.crypto.params.ECPrivateKeyParameters;
import org.spongycastle.crypto.params.ECPublicKeyParameters;
import org.spongycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.spongycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.math.ec.ECPoint;
import org.spongycastle.util.encoders.Base64;

public final class PrivateKeyBuilder {

	/**
	 * 根据一个BASE64编码的私钥创建一个java.security.PrivateKey对象, 公钥算法必须为RSA.
	 * 
	 * @param base64KeyValue
	 *            BASE64编码的私钥值, 其内容为PKCS#8格式和DER编码算法.
	 * @return java.security.PrivateKey
	 * @throws InvalidKeyException
	 */
	public static PrivateKey buildPrivateKey(String base64KeyValue)
			throws InvalidKeyException {
		// Base64 decoding happens only in this String overload, so the byte-array overloads expect
		// already-decoded DER.
		return PrivateKeyBuilder.buildPrivateKey(Base64.decode(base64KeyValue));
	}

	/**
	 * 根据一个PKCS#8格式和DER编码算法的私钥创建一个java.security.PrivateKey对象, 公钥算法必须为RSA.
	 * 
	 * @param binaryKeyValue
	 *            不为null的PKCS#8格式和DER编码算法的二进制格式私钥
	 * @param provider
	 *            JCE提供者名称
	 * @return java.security.PrivateKey
	 * @throws InvalidKeyException
	 */
	public static PrivateKey buildPrivateKey(byte[] binaryKeyValue,
			String provider) throws InvalidKeyException {
		return RSAPrivateKeyGenerator.buildPrivateKey(binaryKeyValue, provider);
	}

	/**
	 * 根据一个PKCS#8格式和DER编码算法的私钥创建一个java.security.PrivateKey对象, 公钥算法必须为RSA.
	 * 
	 * @param binaryKeyValue
	 *            不为null的PKCS#8格式和DER编码算法的二进制格式私钥
	 * @return java.security.PrivateKey
	 * @throws InvalidKeyException
	 */
	public static PrivateKey buildPrivateKey(byte[] binaryKeyValue)
			throws InvalidKeyException {
		return RSAPrivateKeyGenerator.buildPrivateKey(binaryKeyValue);
	}
	
	/**
	 * 根据一个SYAN PEM格式的BASE64编码SM2密钥字符串创建一个SparkECPrivateKey对象, 公钥算法必须为国密非对称
	 * 
	 * @param keyValue
	 * @return 
	 * @throws InvalidKeyException
	 */
	public static SparkECPrivateKey buildSparkECPrivateKey(String keyValue)
			throws InvalidKeyException {
		return buildSparkECPrivateKey(Base64.decode(keyValue));
	}
	public static BCECPrivateKey buildBCECPrivateKey(byte[] privateKey)
	{
		// Signum 1 reads the bytes as an unsigned big-endian number, so a single byte 0xFF gives
		// 255 rather than -1, and an empty array gives zero.
		BigInteger userD = new BigInteger(1,privateKey);//1-Positive;
		ECPrivateKeyParameters ecPrivateKeyParameters = new ECPrivateKeyParameters(
				userD,
				ECDomainParametersHelper
						.getECDomainParameters());
		// Only a private key is produced here, with no public key paired to it, unlike
		// buildSparkECPrivateKey.
		return new BCECPrivateKey(
				"1.2.156.10197.1.301", ecPrivateKeyParameters, BouncyCastleProvider.CONFIGURATION);
	}
	/**
	 * 根据一个SYAN PEM格式的二进制格式SM2密钥创建一个SparkECPrivateKey对象, 公钥算法必须为国密非对称
	 * 
	 * @param asn1EncodedKeyValue
	 * @return 
	 * @throws InvalidKeyException
	 */
	public static SparkECPrivateKey buildSparkECPrivateKey(byte[] asn1EncodedKeyValue)
			throws InvalidKeyException {
		// The holder is filled only after both keys are built, so the method either returns a
		// holder with both keys set or throws.
		SparkECPrivateKey sparkECPrivateKey = new SparkECPrivateKey();
		
		BCECPrivateKey   privateKey = null;
		try{
			ASN1Sequence pkPEMSequence = ASN1Sequence.getInstance(asn1EncodedKeyValue); 
			//第三项为包含私钥结构的OCTET STRING
			DEROctetString octetValue = (DEROctetString) DEROctetString.getInstance(pkPEMSequence.getObjectAt(2));

			DEROctetString sm2PrivateKeyValue = null;
			// The inner octets are parsed as another sequence resembling a SEC 1 ECPrivateKey: a
			// version, the private OCTET STRING, then optional tagged fields.
			Enumeration en = ASN1Sequence
					.getInstance(octetValue.getOctets()).getObjects();
			SM2BCPublicKey sm2BCPublicKey = null;
			
			//公钥部分的位置不确定，需遍历解析
			while (en.hasMoreElements()) {
				Object element = en.nextElement();
				if (element instanceof DEROctetString) {
					// If several OCTET STRING elements appear, the last one read is kept.
					sm2PrivateKeyValue = (DEROctetString) element;
				}
				
				if (element instanceof DERTaggedObject) {
					// 尝试获取一并打包的公钥
					DERTaggedObject taggedObject = (DERTaggedObject) element;
					// 如果为真，表示尝试加载的是一个SM2PublicKey
					if (taggedObject.getObject() instanceof DERBitString) {
						DERBitString publicKeyBits = DERBitString.getInstance(taggedObject.getObject());
						// Only a tagged element wrapping a BIT STRING is taken as the public key,
						// and other tagged elements, such as curve parameters, are ignored.
						sm2BCPublicKey = new SM2BCPublicKey(publicKeyBits.getBytes());
					}

				}
			}
			
			//提取出D
			BigInteger userD = null;
			if (sm2PrivateKeyValue != null) {
				userD = new BigInteger(1, sm2PrivateKeyValue.getOctets()); // 1-Positive;
			}
			
			//如果公钥为空，则根据D来补充计算QX,QY
			if (sm2BCPublicKey == null) {
				// Q = d * G
				ECPoint userKey = ECDomainParametersHelper.getECPointG().multiply(userD);
				// When the encoding does carry a public key, that key is used as is and is not
				// checked against d·G.
				sm2BCPublicKey = new SM2BCPublicKey(userKey);
			}
			
			// 设置公钥参数
			ECPublicKeyParameters ecPublicKeyParameters = new ECPublicKeyParameters(
					sm2BCPublicKey.getQ(), ECDomainParametersHelper
					.getECDomainParameters());
			// The public and private keys share the same domain parameters from
			// ECDomainParametersHelper.
			BCECPublicKey publicKey = new BCECPublicKey("1.2.156.10197.1.301",
					ecPublicKeyParameters, 
					ECDomainParametersHelper.getECParameterSpec(), BouncyCastleProvider.CONFIGURATION);
		     
			ECPrivateKeyParameters ecPrivateKeyParameters = new ECPrivateKeyParameters(userD,ECDomainParametersHelper.
					getECDomainParameters());
			privateKey = new BCECPrivateKey("1.2.156.10197.1.301", ecPrivateKeyParameters,
					BouncyCastleProvider.CONFIGURATION);
			
			sparkECPrivateKey.setECPublicKey(publicKey);
			sparkECPrivateKey.setECPrivateKey(privateKey);
			
		} 
		catch(Exception ex) {
			// Any parse, cast or curve error is rethrown as InvalidKeyException carrying only the
			// original message.
			throw new InvalidKeyException("failed to build syan ec private key, cause: " + ex.getMessage());
		}
		return sparkECPrivateKey;
	}
}
