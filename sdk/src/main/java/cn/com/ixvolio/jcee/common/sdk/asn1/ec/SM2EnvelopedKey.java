package cn.com.ixvolio.jcee.common.sdk.asn1.ec;

import java.security.NoSuchAlgorithmException;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1Primitive;

public class SM2EnvelopedKey implements ASN1Encodable {
	cn.com.ixvolio.jcee.common.impl.asn1.ec.SM2EnvelopedKey sek=null;
	public SM2EnvelopedKey(byte[] asn1Encoded) throws NoSuchAlgorithmException {
		sek=new cn.com.ixvolio.jcee.common.impl.asn1.ec.SM2EnvelopedKey(asn1Encoded);
	}

	public ASN1Primitive toASN1Primitive() {
		return sek.toASN1Primitive();
	}
}
