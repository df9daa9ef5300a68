package cn.com.ixvolio.jcee.common.impl.asn1.chaincert;

import java.io.IOException;
import java.util.Map;

import org.spongycastle.asn1.ASN1Choice;
import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1Object;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.ASN1TaggedObject;
import org.spongycastle.asn1.DERTaggedObject;
import org.spongycastle.asn1.DERUTF8String;

/**
 * <pre>
 * 被授权者标识号
 * AuthorizedIdentifyCode ::= CHOICE {
                iCregistrationNumber    [0] EXPLICIT UTF8String,        -- 工商注册号
                identifyCode            [1] EXPLICIT IdentifyCode }     -- 个人证件号码
 * </pre>
 * 
 *
 */
public class AuthorizedIdentifyCode extends ASN1Object implements ASN1Choice {

	/**
	 * 工商注册号的标签值
	 */
	private static final int IC_REGISTRATION_NUMBER = 0;
	/**
	 * 个人证件号码的标签值
	 */
	private static final int IDENTIFY_CODE = 1;

	/**
	 * 标识号类型,即CHOICE的标签值
	 */
	private int tagValue;
	/**
	 * 工商注册号,仅标签值为0时有值
	 */
	private DERUTF8String iCregistrationNumber;
	/**
	 * 个人证件号码,仅标签值为1时有值
	 */
	private IdentifyCode identifyCode;

	/**
	 * 构造函数
	 * 
	 * @param authorizedIdentifyCode 键"tag"为标识号类型,键"value"为标识号:
	 * <br>"0":value为工商注册号(String)
	 * <br>"1":value为个人证件号码(Map,键同样为"tag"与"value",见{@link IdentifyCode})
	 */
	@SuppressWarnings("unchecked")
	public AuthorizedIdentifyCode(Map<String, Object> authorizedIdentifyCode) {
		if (authorizedIdentifyCode == null) {
			throw new IllegalArgumentException("authorized identify code must not be null");
		}
		this.tagValue = parseTag(authorizedIdentifyCode.get("tag"));
		Object value = authorizedIdentifyCode.get("value");

		if (tagValue == IC_REGISTRATION_NUMBER) {
			if (!(value instanceof String)) {
				throw new IllegalArgumentException("IC registration number must be a String");
			}
			this.iCregistrationNumber = new DERUTF8String((String) value);
		} else {
			if (!(value instanceof Map)) {
				throw new IllegalArgumentException("identify code must be a Map with tag and value");
			}
			this.identifyCode = new IdentifyCode((Map<String, Object>) value);
		}
	}

	/**
	 * 构造函数2
	 * 
	 * @param taggedObject
	 * @throws IOException
	 */
	private AuthorizedIdentifyCode(ASN1TaggedObject taggedObject) throws IOException {
		this.tagValue = taggedObject.getTagNo();
		if (tagValue == IC_REGISTRATION_NUMBER) {
			// Explicit tagging is what toASN1Primitive writes. An implicitly tagged string is
			// accepted as well, see IdentifyCode.
			this.iCregistrationNumber = DERUTF8String.getInstance(taggedObject, taggedObject.isExplicit());
		} else if (tagValue == IDENTIFY_CODE) {
			// IdentifyCode is itself a CHOICE, so its tag can only be wrapped explicitly.
			if (!taggedObject.isExplicit()) {
				throw new IllegalArgumentException("identify code must be explicitly tagged");
			}
			this.identifyCode = IdentifyCode.getInstance(taggedObject.getObject());
		} else {
			throw new IllegalArgumentException("unknown authorized identify code tag: " + tagValue);
		}
	}

	/**
	 * 从AuthorizedIdentifyCode、带标签的ASN.1对象或DER编码获取实例
	 * 
	 * @param object
	 * @return
	 * @throws IOException DER编码格式错误
	 */
	public static AuthorizedIdentifyCode getInstance(Object object) throws IOException {
		if (object == null || object instanceof AuthorizedIdentifyCode) {
			return (AuthorizedIdentifyCode) object;
		}
		if (object instanceof byte[]) {
			object = ASN1Primitive.fromByteArray((byte[]) object);
		}
		if (object instanceof ASN1Encodable) {
			ASN1Primitive primitive = ((ASN1Encodable) object).toASN1Primitive();
			if (primitive instanceof ASN1TaggedObject) {
				return new AuthorizedIdentifyCode((ASN1TaggedObject) primitive);
			}
		}
		// Unlike the other classes in this package, an unsupported type is an error, not null:
		// PKCS7Signature uses the result without a null check.
		throw new IllegalArgumentException("unknown object in getInstance: " + object.getClass().getName());
	}

	/**
	 * 解析标签值,只允许0与1
	 * 
	 * @param tag
	 * @return
	 */
	private static int parseTag(Object tag) {
		if (tag == null) {
			throw new IllegalArgumentException("authorized identify code tag is missing");
		}
		int tagNo;
		try {
			tagNo = Integer.parseInt(tag.toString().trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("invalid authorized identify code tag: " + tag);
		}
		if (tagNo != IC_REGISTRATION_NUMBER && tagNo != IDENTIFY_CODE) {
			throw new IllegalArgumentException("invalid authorized identify code tag: " + tag);
		}
		return tagNo;
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		if (tagValue == IC_REGISTRATION_NUMBER) {
			return new DERTaggedObject(true, tagValue, iCregistrationNumber);
		}
		return new DERTaggedObject(true, tagValue, identifyCode);
	}

	/**
	 * 标识号类型
	 * 
	 * @return 0为工商注册号,1为个人证件号码
	 */
	public int getTagValue() {
		return tagValue;
	}

	/**
	 * 工商注册号
	 * 
	 * @return 标签值不为0时返回null
	 */
	public DERUTF8String getiCregistrationNumber() {
		return iCregistrationNumber;
	}

	/**
	 * 个人证件号码
	 * 
	 * @return 标签值不为1时返回null
	 */
	public IdentifyCode getIdentifyCode() {
		return identifyCode;
	}

	/**
	 * 标识号文本
	 */
	@Override
	public String toString() {
		if (tagValue == IC_REGISTRATION_NUMBER) {
			return iCregistrationNumber.getString();
		}
		return identifyCode.toString();
	}

}
