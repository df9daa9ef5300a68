package cn.com.ixvolio.jcee.common.impl.asn1.chaincert;

import java.io.IOException;
import java.util.Map;

import org.spongycastle.asn1.ASN1Choice;
import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1Object;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.ASN1TaggedObject;
import org.spongycastle.asn1.DERPrintableString;
import org.spongycastle.asn1.DERTaggedObject;
import org.spongycastle.asn1.DERUTF8String;

/**
 * <pre>
 * 个人证件号码
 * IdentifyCode ::= CHOICE {
                militaryOfficerCardNumber   [1] EXPLICIT UTF8String,        -- 军官证号
                printableString             [n] EXPLICIT PrintableString }  -- 其他证件号码,n为证件类型(n != 1)
 * </pre>
 * 
 *
 */
public class IdentifyCode extends ASN1Object implements ASN1Choice {

	/**
	 * 军官证的标签值
	 */
	private static final int MILITARY_OFFICER_CARD_NUMBER = 1;

	/**
	 * 证件类型,即CHOICE的标签值
	 */
	private int tagValue;
	/**
	 * 军官证号,仅标签值为1时有值
	 */
	private DERUTF8String militaryOfficerCardNumber;
	/**
	 * 其他证件号码,仅标签值不为1时有值
	 */
	private DERPrintableString printableString;

	/**
	 * 构造函数
	 * 
	 * @param identifyCode 键"tag"为证件类型("1"为军官证),键"value"为证件号码
	 */
	public IdentifyCode(Map<String, Object> identifyCode) {
		if (identifyCode == null) {
			throw new IllegalArgumentException("identify code must not be null");
		}
		this.tagValue = parseTag(identifyCode.get("tag"));
		Object value = identifyCode.get("value");
		if (!(value instanceof String)) {
			throw new IllegalArgumentException("identify code value must be a String");
		}

		if (tagValue == MILITARY_OFFICER_CARD_NUMBER) {
			// 军官证号可含中文
			this.militaryOfficerCardNumber = new DERUTF8String((String) value);
		} else {
			// Validation is on: without it, characters outside the PrintableString set would be cut
			// to one byte each and could not be decoded back.
			this.printableString = new DERPrintableString((String) value, true);
		}
	}

	/**
	 * 构造函数2
	 * 
	 * @param taggedObject
	 */
	private IdentifyCode(ASN1TaggedObject taggedObject) {
		this.tagValue = taggedObject.getTagNo();
		// Explicit tagging is what toASN1Primitive writes. An implicitly tagged string is accepted
		// too: a parsed tag over a primitive encoding reports isExplicit() == false, and the string
		// is then rebuilt from its octets.
		if (tagValue == MILITARY_OFFICER_CARD_NUMBER) {
			this.militaryOfficerCardNumber = DERUTF8String.getInstance(taggedObject, taggedObject.isExplicit());
		} else {
			this.printableString = DERPrintableString.getInstance(taggedObject, taggedObject.isExplicit());
		}
	}

	/**
	 * 从IdentifyCode、带标签的ASN.1对象或DER编码获取实例
	 * 
	 * @param object
	 * @return
	 * @throws IOException DER编码格式错误
	 */
	public static IdentifyCode getInstance(Object object) throws IOException {
		if (object == null || object instanceof IdentifyCode) {
			return (IdentifyCode) object;
		}
		if (object instanceof byte[]) {
			object = ASN1Primitive.fromByteArray((byte[]) object);
		}
		if (object instanceof ASN1Encodable) {
			ASN1Primitive primitive = ((ASN1Encodable) object).toASN1Primitive();
			if (primitive instanceof ASN1TaggedObject) {
				return new IdentifyCode((ASN1TaggedObject) primitive);
			}
		}
		// Unlike the other classes in this package, an unsupported type is an error, not null:
		// the callers use the result without a null check.
		throw new IllegalArgumentException("unknown object in getInstance: " + object.getClass().getName());
	}

	/**
	 * 解析标签值
	 * 
	 * @param tag
	 * @return
	 */
	private static int parseTag(Object tag) {
		if (tag == null) {
			throw new IllegalArgumentException("identify code tag is missing");
		}
		int tagNo;
		try {
			tagNo = Integer.parseInt(tag.toString().trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("invalid identify code tag: " + tag);
		}
		if (tagNo < 0) {
			throw new IllegalArgumentException("invalid identify code tag: " + tag);
		}
		return tagNo;
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		if (militaryOfficerCardNumber != null) {
			return new DERTaggedObject(true, tagValue, militaryOfficerCardNumber);
		}
		return new DERTaggedObject(true, tagValue, printableString);
	}

	/**
	 * 证件类型
	 * 
	 * @return 标签值,1为军官证
	 */
	public int getTagValue() {
		return tagValue;
	}

	/**
	 * 军官证号
	 * 
	 * @return 标签值不为1时返回null
	 */
	public DERUTF8String getMilitaryOfficerCardNumber() {
		return militaryOfficerCardNumber;
	}

	/**
	 * 其他证件号码
	 * 
	 * @return 标签值为1时返回null
	 */
	public DERPrintableString getPrintableString() {
		return printableString;
	}

	/**
	 * 证件号码文本
	 */
	@Override
	public String toString() {
		if (militaryOfficerCardNumber != null) {
			return militaryOfficerCardNumber.getString();
		}
		return printableString.getString();
	}

}
