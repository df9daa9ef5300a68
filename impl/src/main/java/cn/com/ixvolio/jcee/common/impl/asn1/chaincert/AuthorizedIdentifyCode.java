/*
 * Holds one alternative of the CHOICE, chosen by tagValue. It is built either from a Map or from a
 * decoded tagged object, and toASN1Primitive re-wraps that alternative under the same explicit
 * tag. Only tag 0 is read as the registration number; every other tag is handled as an
 * IdentifyCode, so a tag such as 5 would round-trip as [5] IdentifyCode.
 */
package cn.com.ixvolio.jcee.common.impl.asn1.chaincert;

import java.util.Map;

import org.spongycastle.asn1.ASN1Choice;
import org.spongycastle.asn1.ASN1Object;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.ASN1TaggedObject;
import org.spongycastle.asn1.DERTaggedObject;
import org.spongycastle.asn1.DERUTF8String;

/**
 * <pre>
 * 被授权者标识号
 *	  AuthorizedIdentifyCode ::= CHOICE {
 *      iCregistrationNumber    [0] EXPLICIT UTF8String,     -- 工商注册号
 *      identifyCode            [1] EXPLICIT IdentifyCode    -- 个人证件号码
 *  }
 * </pre>
 */
public class AuthorizedIdentifyCode extends ASN1Object implements ASN1Choice {

	// 工商注册号的标签值
	private static final int IC_REGISTRATION_NUMBER = 0;

	/**
	 * tagValue decides which of the two fields below is set; the other stays null.
	 */
	private int tagValue;
	private DERUTF8String iCregistrationNumber;
	private IdentifyCode identifyCode;

	/**
	 * 构造函数
	 * @param authorizedIdentifyCode 键"tag"为标识号类型, 键"value"为标识号:
	 * "0"时为工商注册号(String), "1"时为个人证件号码(Map, 键同样为"tag"与"value")
	 */
	@SuppressWarnings("unchecked")
	public AuthorizedIdentifyCode(Map<String, Object> authorizedIdentifyCode) {
		// Using toString accepts both an Integer 0 and a String "0". A missing key throws
		// NullPointerException, and text that is not a number throws NumberFormatException.
		this.tagValue = Integer.parseInt(authorizedIdentifyCode.get("tag").toString());
		Object value = authorizedIdentifyCode.get("value");
		if (tagValue == IC_REGISTRATION_NUMBER) {
			// For tag 0 the value must be a String; anything else throws ClassCastException.
			this.iCregistrationNumber = new DERUTF8String((String) value);
		} else {
			this.identifyCode = new IdentifyCode((Map<String, Object>) value);
		}
	}

	/**
	 * 构造函数2
	 * @param taggedObject
	 */
	private AuthorizedIdentifyCode(ASN1TaggedObject taggedObject) {
		this.tagValue = taggedObject.getTagNo();
		if (tagValue == IC_REGISTRATION_NUMBER) {
			// Explicit tagging: the UTF8String is unwrapped from inside the tag.
			this.iCregistrationNumber = DERUTF8String.getInstance(taggedObject, true);
		} else {
			this.identifyCode = IdentifyCode.getInstance(taggedObject.getObject());
		}
	}

	/**
	 * 从AuthorizedIdentifyCode或带标签的ASN.1对象获取实例，类型不符时返回null
	 * @param object
	 * @return
	 */
	public static AuthorizedIdentifyCode getInstance(Object object) {
		// Null, untagged objects and any other type all give null.
		AuthorizedIdentifyCode result = null;
		if (object instanceof AuthorizedIdentifyCode) {
			result = (AuthorizedIdentifyCode) object;
		} else if (object instanceof ASN1TaggedObject) {
			result = new AuthorizedIdentifyCode((ASN1TaggedObject) object);
		}
		return result;
	}

	public ASN1Primitive toASN1Primitive() {
		if (tagValue == IC_REGISTRATION_NUMBER) {
			// true means explicit tagging, matching how the private constructor decodes it.
			return new DERTaggedObject(true, tagValue, iCregistrationNumber);
		}
		return new DERTaggedObject(true, tagValue, identifyCode);
	}

	public int getTagValue() {
		return tagValue;
	}

	public DERUTF8String getiCregistrationNumber() {
		return iCregistrationNumber;
	}

	public IdentifyCode getIdentifyCode() {
		return identifyCode;
	}
}
