package cn.com.ixvolio.jcee.common.impl.cms;

import java.io.IOException;

import org.spongycastle.asn1.cms.AttributeTable;
import org.spongycastle.asn1.cms.SignerInfo;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.cms.CMSProcessable;
import org.spongycastle.cms.SignerId;

/**
 * <pre>
 * 签名者信息,与签名原文绑定
 * 原文类型可以是pkcs7-data(1.2.840.113549.1.7.1),也可以是SM2的数据类型(1.2.156.10197.6.1.4.2.1)
 * </pre>
 */
public class SignerInformation {

	/**
	 * 解析得到的签名者信息
	 */
	private final org.spongycastle.cms.SignerInformation signerInformation;

	/**
	 * Private, so instances come only from getInstance. The wrapped object is final, and every
	 * member delegates to it.
	 */
	private SignerInformation(org.spongycastle.cms.SignerInformation signerInformation) {
		this.signerInformation = signerInformation;
	}

	/**
	 * 由签名者信息与签名原文构造
	 * 
	 * @param base 从CMSSignedData中取得的签名者信息
	 * @param content 签名原文,detach模式且未提供原文时为null
	 * @return
	 */
	public static SignerInformation getInstance(org.spongycastle.cms.SignerInformation base, CMSProcessable content) {
		// None of the members below reads the content: the caller computes the message digest over
		// it itself.
		return new SignerInformation(base);
	}

	/**
	 * 签名者标识(颁发者与序列号,或公钥标识),可直接用于在证书Store中查找签名证书
	 * 
	 * @return
	 */
	public SignerId getSID() {
		return signerInformation.getSID();
	}

	/**
	 * 签名值(encryptedDigest的内容)
	 * 
	 * @return
	 */
	public byte[] getSignature() {
		return signerInformation.getSignature();
	}

	/**
	 * 签名属性,没有签名属性时返回null
	 * 
	 * @return
	 */
	public AttributeTable getSignedAttributes() {
		return signerInformation.getSignedAttributes();
	}

	/**
	 * 签名属性SET的DER编码,即签名时的待签名数据;没有签名属性时返回null
	 * 
	 * @return
	 * @throws IOException
	 */
	public byte[] getEncodedSignedAttributes() throws IOException {
		return signerInformation.getEncodedSignedAttributes();
	}

	/**
	 * 摘要算法
	 * 
	 * @return
	 */
	public AlgorithmIdentifier getDigestAlgorithmID() {
		return signerInformation.getDigestAlgorithmID();
	}

	/**
	 * 摘要算法OID
	 * 
	 * @return
	 */
	public String getDigestAlgOID() {
		return signerInformation.getDigestAlgOID();
	}

	/**
	 * 对应的ASN.1结构
	 * 
	 * @return
	 */
	public SignerInfo toASN1Structure() {
		// Returns the structure of the wrapped object. This class keeps no state of its own.
		return signerInformation.toASN1Structure();
	}

}
