/*
 * Encodes a subject key identifier as a DER sequence of an object identifier, an optional boolean
 * flag and the key identifier bytes as an octet string. The byte-array constructors set the flag,
 * true by default, and keep the default identifier. getInstance reuses an instance or parses a
 * sequence or DER bytes; parsing reads the identifier and the octets but not the flag.
 * toASN1Primitive omits the flag when it is null, so a parsed object encodes as a two-element
 * sequence unless setIsTrue is called first.
 */
package cn.com.ixvolio.jcee.common.impl.asn1.chaincert;

import java.io.IOException;

import org.spongycastle.asn1.ASN1Boolean;
import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1Object;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERSequence;

/**
 * <pre>
 * 公钥标识码
 *	  SubjectKeyIdentifier ::= SEQUENCE{
 *      id-ce-subjectKeyIdentifier   id-ce 14, 
 *      isTrue   BOOLEAN, 
 *      subject  OCTET STRING 
 *  }
 * </pre>
 */
public class SubjectKeyIdentifier extends ASN1Object {

	// id-ce-subjectKeyIdentifier（id-ce 14）
	private static final String SUBJECT_KEY_IDENTIFIER_OID = "2.5.29.14";

	/**
	 * Parsing replaces this default with whatever identifier is at index 0, without comparing it
	 * to the constant.
	 */
	private ASN1ObjectIdentifier id_ce_subjectKeyIdentifier = new ASN1ObjectIdentifier(SUBJECT_KEY_IDENTIFIER_OID);
	private ASN1Boolean isTrue;
	private DEROctetString subject;

	/**
	 * 构造函数
	 * @param subjectKeyIdentifie
	 */
	public SubjectKeyIdentifier(byte[] subjectKeyIdentifie) {
		this.subject = new DEROctetString(subjectKeyIdentifie);
		// The flag always defaults to TRUE here, so encodings from this constructor have three
		// elements.
		this.isTrue=ASN1Boolean.TRUE;
	}
	
	/**
	 * 构造函数
	 * @param subjectKeyIdentifie
	 * @param isTrue
	 */
	public SubjectKeyIdentifier(byte[] subjectKeyIdentifie,boolean isTrue) {
		this.subject = new DEROctetString(subjectKeyIdentifie);
		// Lets a caller write a false flag; either value is still encoded, since only a null flag
		// is skipped.
		this.isTrue=new ASN1Boolean(isTrue);
	}

	/**
	 * 构造函数2，不解析isTrue
	 * @param sequence
	 */
	private SubjectKeyIdentifier(ASN1Sequence sequence) {
		this.id_ce_subjectKeyIdentifier = ASN1ObjectIdentifier.getInstance(sequence.getObjectAt(0));
		
		// Reading the last element handles both layouts: a three-element sequence with the flag
		// gives index 2, a two-element one without it gives index 1.
		this.subject = (DEROctetString) DEROctetString.getInstance(sequence.getObjectAt(sequence.size()-1));
	}

	/**
	 * 从SubjectKeyIdentifier、ASN1Sequence或DER编码获取实例，类型不符时返回null
	 * @param object
	 * @return
	 * @throws IOException 
	 */
	public static SubjectKeyIdentifier getInstance(Object object) throws IOException {
		// Null or an unmatched type returns null; malformed DER bytes make fromByteArray throw
		// IOException.
		SubjectKeyIdentifier result=null;
		if (object instanceof SubjectKeyIdentifier) {
			result = (SubjectKeyIdentifier) object;
		}else if (object instanceof ASN1Sequence) {
			result = new SubjectKeyIdentifier(ASN1Sequence.getInstance(object));
		} else if (object instanceof byte[]) {
			result = new SubjectKeyIdentifier(ASN1Sequence.getInstance(ASN1Sequence.fromByteArray((byte[]) object)));
		}
		return result;
	}

	public ASN1ObjectIdentifier getId_ce_subjectKeyIdentifier() {
		return this.id_ce_subjectKeyIdentifier;
	}

	public DEROctetString getSubject() {
		return this.subject;
	}

	public void setId_ce_subjectKeyIdentifier(ASN1ObjectIdentifier asn1ObjectIdentifier) {
		this.id_ce_subjectKeyIdentifier = asn1ObjectIdentifier;
	}

	public void setSubject(DEROctetString derOctetString) {
		this.subject = derOctetString;
	}

	/**
	 * @return the isTrue
	 */
	public ASN1Boolean getIsTrue() {
		return isTrue;
	}

	/**
	 * @param isTrue the isTrue to set
	 */
	public void setIsTrue(ASN1Boolean isTrue) {
		this.isTrue = isTrue;
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		ASN1EncodableVector asn1EncodableVector = new ASN1EncodableVector();
		asn1EncodableVector.add(id_ce_subjectKeyIdentifier);
		// Parsed instances leave isTrue null, so the flag is left out here and the octets move
		// from index 2 to index 1.
		if(isTrue!=null) {
			asn1EncodableVector.add(isTrue);
		}
		asn1EncodableVector.add(subject);
		return new DERSequence(asn1EncodableVector);
	}

}
