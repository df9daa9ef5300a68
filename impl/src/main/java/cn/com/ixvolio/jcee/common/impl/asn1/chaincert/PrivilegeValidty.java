/*
 * Holds a pair of validity times, notBefore and notAfter, and encodes them as a two-element DER
 * sequence. The public constructors create UTCTime values from Dates or strings. getInstance
 * reuses an instance or parses a sequence or DER bytes, accepting UTCTime or GeneralizedTime for
 * each element independently. The setters take any ASN1Primitive, and toASN1Primitive writes
 * whatever the fields hold, in order.
 */
package cn.com.ixvolio.jcee.common.impl.asn1.chaincert;

import java.io.IOException;
import java.util.Date;

import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1Object;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.ASN1UTCTime;
import org.spongycastle.asn1.DERGeneralizedTime;
import org.spongycastle.asn1.DERSequence;

/**
 * <pre>
 * 获取权限时间
 * 
 * 	Validity ::= TBS_Certificate_Validity
 * </pre>
 */
public class PrivilegeValidty extends ASN1Object {
	private ASN1Primitive notBefore;
	private ASN1Primitive notAfter;

	/**
	 * the constructor
	 * 
	 * @param notBefore 权限证书生效时间
	 * @param notAfter 权限证书失效时间
	 */
	public PrivilegeValidty(Date notBefore, Date notAfter) {
		// UTCTime stores a two-digit year, so each Date is written with its year modulo 100.
		this.notBefore = new ASN1UTCTime(notBefore);
		this.notAfter = new ASN1UTCTime(notAfter);
	}

	public PrivilegeValidty(String notBefore, String notAfter) {
		// The strings must already be in a UTCTime form the library can parse; otherwise the
		// library rejects them with an exception.
		this.notBefore = new ASN1UTCTime(notBefore);
		this.notAfter = new ASN1UTCTime(notAfter);
	}

	/**
	 * the constructor
	 * 
	 * @param sequence
	 */
	private PrivilegeValidty(ASN1Sequence sequence) {

		// Each element is checked on its own, so one time can be UTCTime and the other
		// GeneralizedTime; an element of neither type leaves its field null.
		if (sequence.getObjectAt(0) instanceof ASN1UTCTime) {
			this.notBefore = ASN1UTCTime.getInstance(sequence.getObjectAt(0));
		} else if (sequence.getObjectAt(0) instanceof DERGeneralizedTime) {
			this.notBefore = DERGeneralizedTime.getInstance(sequence.getObjectAt(0));
		}

		if (sequence.getObjectAt(1) instanceof ASN1UTCTime) {
			this.notAfter = ASN1UTCTime.getInstance(sequence.getObjectAt(1));
		} else if (sequence.getObjectAt(1) instanceof DERGeneralizedTime) {
			this.notAfter = DERGeneralizedTime.getInstance(sequence.getObjectAt(1));
		}
	}

	public static PrivilegeValidty getInstance(Object object) throws IOException {
		// Null or an unmatched type returns null; DER bytes that are malformed make fromByteArray
		// throw IOException.
		PrivilegeValidty result = null;
		if (object instanceof PrivilegeValidty) {
			result = (PrivilegeValidty) object;
		} else if (object instanceof ASN1Sequence) {
			result = new PrivilegeValidty(ASN1Sequence.getInstance(object));
		} else if (object instanceof byte[]) {
			result = new PrivilegeValidty(ASN1Sequence.getInstance(ASN1Sequence.fromByteArray((byte[]) object)));
		}

		return result;
	}

	public ASN1Primitive getNotBefore() {
		return notBefore;
	}

	public void setNotBefore(ASN1Primitive notBefore) {
		this.notBefore = notBefore;
	}

	public ASN1Primitive getNotAfter() {
		return notAfter;
	}

	public void setNotAfter(ASN1Primitive notAfter) {
		this.notAfter = notAfter;
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		ASN1EncodableVector asn1EncodableVector = new ASN1EncodableVector();
		// notBefore goes first and notAfter second, matching indexes 0 and 1 in the parsing
		// constructor.
		asn1EncodableVector.add(notBefore);
		asn1EncodableVector.add(notAfter);
		return new DERSequence(asn1EncodableVector);
	}

}
