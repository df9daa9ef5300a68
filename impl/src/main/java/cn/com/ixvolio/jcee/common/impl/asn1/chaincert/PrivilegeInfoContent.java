/*
 * Models privilege information as a DER sequence of a version, an authorized common name, an
 * identify code, a key identifier and an optional explicitly tagged [0] extension sequence.
 * Instances come either from the public constructor, which wraps plain Java values in their ASN.1
 * types, or from getInstance, which reuses an instance or parses a sequence or DER bytes. Setters
 * can replace any field before encoding. toASN1Primitive rebuilds the sequence from the current
 * fields on each call. Parsing never reads the version, so it stays 1 unless setVersion is used. A
 * main method builds a sample instance and prints its Base64 encoding.
 */
package cn.com.ixvolio.jcee.common.impl.asn1.chaincert;

import cn.com.ixvolio.jcee.utils.StringConverter;
import cn.com.ixvolio.jcee.utils.codec.binary.Base64;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1Object;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.ASN1TaggedObject;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.DERTaggedObject;
import org.spongycastle.asn1.DERUTF8String;

/**
 * <pre>
 * 权限信息核心内容
 * PrivilegeInfoContent ::= SEQUENCE {
                version                 Version, 
                authorizedCommonName    UTF8String, 
                authorizedIdentifyCode  AuthorizedIdentifyCode,
                subjectKeyIdentifier    SubjectKeyIdentifier, 
                privilegeExtensions     [0] EXPLICIT SEQUENCE OPTIONAL }
                
 *</pre>
 * 
 *
 */
public class PrivilegeInfoContent extends ASN1Object {

	/**
	 * 权限证书版本
	 */
	private ASN1Integer version = new ASN1Integer(1);
	/**
	 * 被授权者名称
	 */
	private DERUTF8String authorizedCommonName;
	/**
	 * 被授权者标识号
	 */
	private AuthorizedIdentifyCode authorizedIdentifyCode;
	/**
	 * 公钥标识码
	 */
	private SubjectKeyIdentifier subjectKeyIdentifier;
	/**
	 * 权限扩展
	 */
	private ASN1Sequence privilegeExtensions;

	/**
	 * 构造函数（有效期与扩展密钥用途参数不参与编码）
	 * 
	 * @param authorizedCommonName
	 * @param authorizedIdentifyCode
	 * @param subjectKeyIdentifie
	 * @param notBefore
	 * @param notAfter
	 * @param extKeyUsages
	 */
	private PrivilegeInfoContent(String authorizedCommonName, Map<String, Object> authorizedIdentifyCode,
			byte[] subjectKeyIdentifie, Date notBefore, Date notAfter, String[] extKeyUsages) {
		// Only these three fields are set here, so version keeps its field default of 1 and
		// privilegeExtensions stays null until setPrivilegeExtensions is called.
		this.authorizedCommonName = new DERUTF8String(authorizedCommonName);
		this.authorizedIdentifyCode = new AuthorizedIdentifyCode(authorizedIdentifyCode);
		this.subjectKeyIdentifier = new SubjectKeyIdentifier(subjectKeyIdentifie);
	}

	/**
	 * 构造函数2
	 * 
	 * @param authorizedCommonName
	 * @param authorizedIdentifyCode
	 * @param subjectKeyIdentifie
	 */
	public PrivilegeInfoContent(String authorizedCommonName, Map<String, Object> authorizedIdentifyCode,
			byte[] subjectKeyIdentifie) {
		// The map is handed to AuthorizedIdentifyCode unchanged; main shows the shape it passes:
		// "tag" and "value" keys, where the value is itself such a map.
		this.authorizedCommonName = new DERUTF8String(authorizedCommonName);
		this.authorizedIdentifyCode = new AuthorizedIdentifyCode(authorizedIdentifyCode);
		this.subjectKeyIdentifier = new SubjectKeyIdentifier(subjectKeyIdentifie);
	}

	/**
	 * 构造函数3，版本号不解析，保持默认值
	 * 
	 * @param sequence
	 * @throws IOException
	 */
	private PrivilegeInfoContent(ASN1Sequence sequence) throws IOException {
		// Elements are read by fixed position 1 to 3, skipping index 0 where the version sits, so
		// the sequence must hold at least four elements.
		this.authorizedCommonName = DERUTF8String.getInstance(sequence.getObjectAt(1));
		this.authorizedIdentifyCode = AuthorizedIdentifyCode.getInstance(sequence.getObjectAt(2));
		this.subjectKeyIdentifier = SubjectKeyIdentifier.getInstance(sequence.getObjectAt(3));

		// Index 4 exists only when extensions were encoded: a five-element sequence fills
		// privilegeExtensions, while a four-element one leaves it null.
		if (sequence.size() > 4) {
			ASN1Encodable extensions = sequence.getObjectAt(4);
			// 编码时扩展以显式标签[0]包装
			if (extensions instanceof ASN1TaggedObject) {
				// Passing true unwraps the explicit [0] tag written by addOptional to reach the
				// inner sequence; the else branch also accepts an untagged sequence in the same
				// slot.
				this.privilegeExtensions = ASN1Sequence.getInstance((ASN1TaggedObject) extensions, true);
			} else {
				this.privilegeExtensions = ASN1Sequence.getInstance(extensions);
			}
		}

	}

	/**
	 * Passing null drops the [0] element from later encodings, because addOptional skips null
	 * values.
	 */
	public void setPrivilegeExtensions(ASN1Sequence privilegeExtensions) {
		this.privilegeExtensions = privilegeExtensions;
	}

	/**
	 * 从PrivilegeInfoContent、ASN1Sequence或DER编码获取实例，类型不符时返回null
	 * 
	 * @param object
	 * @return
	 * @throws IOException
	 */
	public static PrivilegeInfoContent getInstance(Object object) throws IOException {
		// A null argument, or any type not matched below, falls through every branch, so the
		// method returns null instead of throwing.
		PrivilegeInfoContent result = null;
		if (object instanceof PrivilegeInfoContent) {
			result = (PrivilegeInfoContent) object;
		} else if (object instanceof ASN1Sequence) {
			result = new PrivilegeInfoContent(ASN1Sequence.getInstance(object));
		} else if (object instanceof byte[]) {
			// The bytes are parsed as DER first; fromByteArray throws IOException on malformed
			// input.
			result = new PrivilegeInfoContent(ASN1Sequence.getInstance(ASN1Sequence.fromByteArray((byte[]) object)));
		}

		return result;
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		ASN1EncodableVector asn1EncodableVector = new ASN1EncodableVector();
		// This order must match the positions the parsing constructor reads: version 0, name 1,
		// identify code 2, key identifier 3, then the optional extensions at 4.
		asn1EncodableVector.add(version);
		asn1EncodableVector.add(authorizedCommonName);
		asn1EncodableVector.add(authorizedIdentifyCode);
		asn1EncodableVector.add(subjectKeyIdentifier);

		addOptional(asn1EncodableVector, 0, privilegeExtensions);
		return new DERSequence(asn1EncodableVector);
	}

	/**
	 * 判断是否为空,不为空即添加
	 * 
	 * @param asn1EncodableVector
	 * @param tagNo
	 * @param value
	 */
	private void addOptional(ASN1EncodableVector asn1EncodableVector, int tagNo, ASN1Encodable value) {
		if (value != null) {
			// The first argument true makes the tag explicit, so the whole inner sequence is kept
			// under [0], which the parser undoes with getInstance(tagged, true).
			asn1EncodableVector.add(new DERTaggedObject(true, tagNo, value));
		}
	}

	public ASN1Integer getVersion() {
		return version;
	}

	public DERUTF8String getAuthorizedCommonName() {
		return authorizedCommonName;
	}

	public AuthorizedIdentifyCode getAuthorizedIdentifyCode() {
		return authorizedIdentifyCode;
	}

	public SubjectKeyIdentifier getSubjectKeyIdentifier() {
		return this.subjectKeyIdentifier;
	}

	public ASN1Sequence getPrivilegeExtensions() {
		return this.privilegeExtensions;
	}

	/**
	 * A version set here is written by toASN1Primitive but is not recovered when the encoding is
	 * parsed again.
	 */
	public void setVersion(ASN1Integer version) {
		this.version = version;
	}

	public void setAuthorizedCommonName(DERUTF8String authorizedCommonName) {
		this.authorizedCommonName = authorizedCommonName;
	}

	public void setAuthorizedIdentifyCode(AuthorizedIdentifyCode authorizedIdentifyCode) {
		this.authorizedIdentifyCode = authorizedIdentifyCode;
	}

	public void setSubjectKeyIdentifier(SubjectKeyIdentifier subjectKeyIdentifier) {
		this.subjectKeyIdentifier = subjectKeyIdentifier;

	}

	/*
	 * 测试
	 */
	public static void main(String[] args) throws Exception {
		String authorizedCommonName = "王小明";

		String identifyCodeValue = "解放军";
		Map identifyCodeMap = new HashMap();
		identifyCodeMap.put("tag", "1");
		identifyCodeMap.put("value", identifyCodeValue);
		Map authorizedIdentifyCode = new HashMap();
		authorizedIdentifyCode.put("tag", "1");
		authorizedIdentifyCode.put("value", identifyCodeMap);

		String subjectKeyIdentifier = "3FFB603061AB979C7F8225382FD06730E85F80BC22C1014E39A529D0CB1779BB";
		// 二进制
		byte[] subjectKeyIdentifierBytes = StringConverter.toBinary(subjectKeyIdentifier);

		// The dates and usage strings only reach the private constructor, which does not store
		// them, so they do not affect the printed encoding.
		Date notBefore = new Date();
		Date notAfter = new Date();

		String[] extKeyUsages = {"1.2.156.112620.2.1.2.9.30.4.1", "1.2.156.112620.2.1.2.9.30.4.2"};

		PrivilegeInfoContent content = new PrivilegeInfoContent(authorizedCommonName, authorizedIdentifyCode,
				subjectKeyIdentifierBytes, notBefore, notAfter, extKeyUsages);
		// The key identifier's own encoded sequence is reused as the extension content, so the
		// output has five elements, with the identifier repeated under the [0] tag.
		content.setPrivilegeExtensions(ASN1Sequence.getInstance(content.getSubjectKeyIdentifier()));

		byte[] encoded = content.getEncoded();

		System.out.print(Base64.encodeBase64String(encoded));

		String localcert = "MIIBrDCCAVGgAwIBAgIJANjT+13BZV7vMAoGCCqBHM9VAYN1MDIxCzAJBgNVBAYT\n"
				+ "AkNOMQ0wCwYDVQQKDARTWUFOMRQwEgYDVQQDDAtwY3Nfc3ZzX3NtMjAeFw0xOTA0\n"
				+ "MDkwNjQzMzRaFw0yOTA0MDYwNjQzMzRaMDIxCzAJBgNVBAYTAkNOMQ0wCwYDVQQK\n"
				+ "DARTWUFOMRQwEgYDVQQDDAtwY3Nfc3ZzX3NtMjBZMBMGByqGSM49AgEGCCqBHM9V\n"
				+ "AYItA0IABGZLwIC/GTMJJCs6g4puNwvQQhr5gp3iex+rH0NOz4dGrPgp+9ShqEjK\n"
				+ "fL2oLjvk88UK9az17C3hoin8m3si7W6jUDBOMB0GA1UdDgQWBBRgxCQn/77lhQWR\n"
				+ "KWFXYXnEFATLNzAfBgNVHSMEGDAWgBRgxCQn/77lhQWRKWFXYXnEFATLNzAMBgNV\n"
				+ "HRMEBTADAQH/MAoGCCqBHM9VAYN1A0kAMEYCIQDzZEX79jq0LNhNF8SgrciSv+LV\n"
				+ "X9oYSv47pxobc9jU9AIhAN/XsY2Avva6FKmS8xOjC2rQRdIGEEoDYKkOZygHEVQv\n";

	}

}
