/*
 * Plain mutable holder with a getter and setter for each field. Values are stored and returned as
 * given, with no checks or copies, so arrays and Dates are shared with callers. applyType and
 * idNoType read 0 until set, and the other fields read null.
 */
package cn.com.ixvolio.jcee.common.impl.asn1.chaincert;

import java.util.Date;

/**
 * 背书数据,从链证书P7中解析得到
 * 
 *
 */
public class EndorseData {

	/**
	 * 随机数
	 */
	private byte[] nonce;
	/**
	 * 扩展密钥用途OID
	 */
	private String[] selectOids;
	/**
	 * 被授权者名称
	 */
	private String applyName;
	/**
	 * 申请证书类型(被授权者标识号类型):0为工商注册号,1为个人证件号码
	 */
	private int applyType;
	/**
	 * 被授权者标识号
	 */
	private String idNo;
	/**
	 * 个人证件类型,1为军官证;仅申请证书类型为1时有意义
	 */
	private int idNoType;
	/**
	 * 权限生效时间
	 */
	private Date beforeTime;
	/**
	 * 权限失效时间
	 */
	private Date afterTime;
	/**
	 * 公钥标识码
	 */
	private byte[] subjectKeyIdentifie;

	/**
	 * Leaves every field at its default; callers fill it in through the setters.
	 */
	public EndorseData() {
	}

	/**
	 * Returns the stored array itself, so changing it changes this object.
	 */
	public byte[] getNonce() {
		return nonce;
	}

	public void setNonce(byte[] nonce) {
		this.nonce = nonce;
	}

	public String[] getSelectOids() {
		return selectOids;
	}

	public void setSelectOids(String[] selectOids) {
		this.selectOids = selectOids;
	}

	public String getApplyName() {
		return applyName;
	}

	public void setApplyName(String applyName) {
		this.applyName = applyName;
	}

	public int getApplyType() {
		return applyType;
	}

	public void setApplyType(int applyType) {
		this.applyType = applyType;
	}

	public String getIdNo() {
		return idNo;
	}

	public void setIdNo(String idNo) {
		this.idNo = idNo;
	}

	public int getIdNoType() {
		return idNoType;
	}

	public void setIdNoType(int idNoType) {
		this.idNoType = idNoType;
	}

	/**
	 * Date is mutable and returned without a copy, so callers can change the stored time.
	 */
	public Date getBeforeTime() {
		return beforeTime;
	}

	public void setBeforeTime(Date beforeTime) {
		this.beforeTime = beforeTime;
	}

	public Date getAfterTime() {
		return afterTime;
	}

	public void setAfterTime(Date afterTime) {
		this.afterTime = afterTime;
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public byte[] getSubjectKeyIdentifie() {
		return subjectKeyIdentifie;
	}

	public void setSubjectKeyIdentifie(byte[] subjectKeyIdentifie) {
		this.subjectKeyIdentifie = subjectKeyIdentifie;
	}

}
