/*
 * ASN.1-encodable wrapper that builds an impl SM2EnvelopedKey from encoded bytes in the
 * constructor and returns that object's primitive from toASN1Primitive, so it fits into
 * Spongycastle ASN.1 structures.
 */
package cn.com.ixvolio.jcee.common.sdk.asn1.ec;

import java.security.NoSuchAlgorithmException;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1Primitive;

public class SM2EnvelopedKey implements ASN1Encodable {
	cn.com.ixvolio.jcee.common.impl.asn1.ec.SM2EnvelopedKey sm2EnvelopedKey=null;
	public SM2EnvelopedKey(byte[] asn1Encoded) throws NoSuchAlgorithmException {
		sm2EnvelopedKey=new cn.com.ixvolio.jcee.common.impl.asn1.ec.SM2EnvelopedKey(asn1Encoded);
	}

	public ASN1Primitive toASN1Primitive() {
		return sm2EnvelopedKey.toASN1Primitive();
	}
}
