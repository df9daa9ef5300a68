package cn.com.ixvolio.jcee.common.impl.pkcs7;

/**
 * Supplies the signature of a chain-certificate PKCS#7 from outside this process, for example from
 * a device that holds the private key.
 */
public interface ChainCertCallBack {

	/**
	 * 
	 * @param toBeSigned 待签名数据,即签名属性(authenticatedAttributes)SET的DER编码
	 * @param signerCertBase64 签名证书的Base64编码,签名算法由证书公钥决定
	 * <br>rsa证书:SHA1withRSA
	 * <br>sm2证书:SM3withSM2(含Z值),签名值为DER编码的SEQUENCE{r, s}
	 * @return 签名值,原样写入SignerInfo的encryptedDigest
	 */
	public byte[] getSignature(byte[] toBeSigned, String signerCertBase64);
}
