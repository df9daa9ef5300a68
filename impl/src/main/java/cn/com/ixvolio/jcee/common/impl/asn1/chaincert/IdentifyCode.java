/*
 * Wraps a personal ID number as an ASN.1 CHOICE whose explicit tag is the ID type. A map or a
 * parsed tagged object sets the tag, and the tag picks the string type: tag 1 (the military
 * officer card) gives a UTF8String, and any other tag gives a PrintableString. toASN1Primitive
 * writes it back under the same tag.
 */
package cn.com.ixvolio.jcee.common.impl.asn1.chaincert;

import java.util.Map;

import org.spongycastle.asn1.ASN1Choice;
import org.spongycastle.asn1.ASN1Object;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.ASN1TaggedObject;
import org.spongycastle.asn1.DERPrintableString;
import org.spongycastle.asn1.DERTaggedObject;
import org.spongycastle.asn1.DERUTF8String;

/**
 * <pre>
 * 个人证件号码
 *	  IdentifyCode ::= CHOICE {
 *      militaryOfficerCardNumber   [1] EXPLICIT UTF8String,        -- 军官证号
 *      printableString             [n] EXPLICIT PrintableString    -- 其他证件号码, n为证件类型
 *  }
 * </pre>
 */
public class IdentifyCode extends ASN1Object implements ASN1Choice {

	// 军官证的标签值
	private static final int MILITARY_OFFICER_CARD_NUMBER = 1;

	/**
	 * Only one of the two string fields is set, chosen by this tag; the other stays null.
	 */
	private int tagValue;
	private DERUTF8String militaryOfficerCardNumber;
	private DERPrintableString printableString;

	/**
	 * 构造函数
	 * @param identifyCode 键"tag"为证件类型("1"为军官证), 键"value"为证件号码
	 */
	IdentifyCode(Map<String, Object> identifyCode) {
		// A missing "tag" key throws a NullPointerException, and a non-numeric tag throws a
		// NumberFormatException.
		this.tagValue = Integer.parseInt(identifyCode.get("tag").toString());
		// "value" must be a String; any other type fails this cast.
		String value = (String) identifyCode.get("value");
		if (tagValue == MILITARY_OFFICER_CARD_NUMBER) {
			this.militaryOfficerCardNumber = new DERUTF8String(value);
		} else {
			// Every tag other than 1 lands here. For example, tag "3" with value "A123" is encoded
			// as [3] EXPLICIT PrintableString "A123".
			this.printableString = new DERPrintableString(value);
		}
	}

	/**
	 * 构造函数2
	 * @param taggedObject
	 */
	private IdentifyCode(ASN1TaggedObject taggedObject) {
		this.tagValue = taggedObject.getTagNo();
		if (tagValue == MILITARY_OFFICER_CARD_NUMBER) {
			// The true flag reads the tag as EXPLICIT, which matches how toASN1Primitive writes
			// it.
			this.militaryOfficerCardNumber = DERUTF8String.getInstance(taggedObject, true);
		} else {
			this.printableString = DERPrintableString.getInstance(taggedObject, true);
		}
	}

	/**
	 * 从IdentifyCode或带标签的ASN.1对象获取实例，类型不符时返回null
	 * @param object
	 * @return
	 */
	public static IdentifyCode getInstance(Object object) {
		IdentifyCode result = null;
		if (object instanceof IdentifyCode) {
			result = (IdentifyCode) object;
		} else if (object instanceof ASN1TaggedObject) {
			// Only the tag number is used to pick the inner type, so any tag other than 1 must
			// wrap a PrintableString.
			result = new IdentifyCode((ASN1TaggedObject) object);
		}
		// Null, or any object of another type, gives null rather than an exception.
		return result;
	}

	public ASN1Primitive toASN1Primitive() {
		if (tagValue == MILITARY_OFFICER_CARD_NUMBER) {
			return new DERTaggedObject(true, tagValue, militaryOfficerCardNumber);
		}
		return new DERTaggedObject(true, tagValue, printableString);
	}

	public int getTagValue() {
		return tagValue;
	}

	public DERUTF8String getMilitaryOfficerCardNumber() {
		return militaryOfficerCardNumber;
	}

	public DERPrintableString getPrintableString() {
		return printableString;
	}
}
