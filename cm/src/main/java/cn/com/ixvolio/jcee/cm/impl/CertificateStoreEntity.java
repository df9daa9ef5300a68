/*
 * Holds a certificate store's contents in memory: certificates and private keys in string-keyed
 * maps, plus two spare key strings. The store code reads and replaces them through package-private
 * accessors.
 */
package cn.com.ixvolio.jcee.cm.impl;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 证书存储实体
 */
class CertificateStoreEntity
{
	/** 证书列表 */
	private Map<String, X509CertificateEntity> certificates;

	/** 私钥列表 */
	private Map<String, PrivateKeyEntity> privatekeys;

	/** 备用公钥串*/
	private String vpubcode;

	/** 备用私钥串*/
	private String vprvcode;

	protected CertificateStoreEntity()
	{
		// LinkedHashMap keeps insertion order, so iterating either map returns entries in the
		// order they were added. The setters swap in caller maps, which may not keep that order.
		certificates = new LinkedHashMap<String, X509CertificateEntity>();
		privatekeys = new LinkedHashMap<String, PrivateKeyEntity>();
	}

	/**
	 * 获取证书列表
	 * @return
	 */
	Map<String, X509CertificateEntity> getCertificates()
	{
		return certificates;
	}	

	/**
	 * 设置证书列表
	 * @param certificates
	 */
	void setCertificates(Map<String, X509CertificateEntity> certificates)
	{
		this.certificates = certificates;
	}

	/**
	 * 获取私钥列表
	 * @return
	 */
	Map<String, PrivateKeyEntity> getPrivatekeys()
	{
		return privatekeys;
	}

	/**
	 * 设置私钥列表
	 * @param privatekeys
	 */
	void setPrivatekeys(Map<String, PrivateKeyEntity> privatekeys)
	{
		this.privatekeys = privatekeys;
	}

	/**
	 * 读取备用公钥串
	 * @return
	 */
	String getVpubcode()
	{
		return vpubcode;
	}

	/**
	 * 设置备用公钥串
	 * @param vpubcode
	 */
	void setVpubcode(String vpubcode)
	{
		this.vpubcode = vpubcode;
	}

	/**
	 * 读取备用私钥串
	 * @return
	 */
	String getVprvcode()
	{
		return vprvcode;
	}

	/**
	 * 设置备用私钥串
	 * @param vprvcode
	 */
	void setVprvcode(String vprvcode)
	{
		this.vprvcode = vprvcode;
	}
}
