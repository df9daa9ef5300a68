package cn.com.ixvolio.jcee.common.impl.asn1.chaincert;

import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1Object;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.DERSet;

/**
 * <pre>
 * 扩展密钥用途(链证书P7的签名属性)
 * ExtKeyUsage ::= SEQUENCE {
                attrType    OBJECT IDENTIFIER,              -- 1.2.156.112620.2.1.9.30.4
                attrValues  SET OF KeyPurposeIds }
   KeyPurposeIds ::= SEQUENCE SIZE (1..MAX) OF OBJECT IDENTIFIER
 * </pre>
 * 
 *
 */
public class ExtKeyUsage extends ASN1Object {

	// 扩展密钥用途属性OID
	private static final String id_extKeyUsage = "1.2.156.112620.2.1.9.30.4";

	/**
	 * This value is fixed, so every ExtKeyUsage encodes the same attribute type.
	 */
	private ASN1ObjectIdentifier attrType = new ASN1ObjectIdentifier(id_extKeyUsage);
	/**
	 * 密钥用途OID序列
	 */
	private DERSequence keyPurposeIds;

	/**
	 * 构造函数
	 * 
	 * @param oids 密钥用途OID
	 */
	public ExtKeyUsage(String[] oids) {
		ASN1EncodableVector asn1EncodableVector = new ASN1EncodableVector();
		// Each string must be a dotted OID, or the ASN1ObjectIdentifier constructor throws
		// IllegalArgumentException. A null array throws NullPointerException. The array order is
		// kept.
		for (String oid : oids) {
			asn1EncodableVector.add(new ASN1ObjectIdentifier(oid));
		}
		this.keyPurposeIds = new DERSequence(asn1EncodableVector);
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		// The whole attribute is encoded, not just its value: the object is added to the signed
		// attributes as it is, next to attributes built by hand in the same SEQUENCE{OID, SET}
		// form. Readers take the first value of the attribute as the sequence of OIDs.
		ASN1EncodableVector asn1EncodableVector = new ASN1EncodableVector();
		asn1EncodableVector.add(attrType);
		// The SET carries exactly one value, the whole OID sequence.
		asn1EncodableVector.add(new DERSet(keyPurposeIds));
		return new DERSequence(asn1EncodableVector);
	}

}
