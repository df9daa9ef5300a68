package cn.com.ixvolio.jcee.common.impl.pkcs10;

import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * Supplies signatures from outside this process, for example from a device that holds the private
 * key.
 */
public interface SignCallBack {

	/**
	 * 
	 * @param tobeSign 待签名数据
	 * @param subjectPublicKeyInfo 公钥对象,通过此对象可以获取pkcs10中的公钥数据
	 * <br>sm2公钥数据:((DERBitString) subjectPublicKeyInfo.getPublicKeyData().toASN1Primitive()).getOctets()
	 * <br>rsa公钥数据:subjectPublicKeyInfo.getPublicKeyData().toASN1Primitive().getEncoded(ASN1Encoding.DER)
	 * @return 签名值
	 */
	public byte[] getSignature(byte[] tobeSign,SubjectPublicKeyInfo subjectPublicKeyInfo);
}
