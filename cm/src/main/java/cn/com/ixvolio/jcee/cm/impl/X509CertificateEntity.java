/*
 * Holds one stored certificate record: key id, alias, Base64 value, status and an optional
 * extension map read by the extension filter. The shorter constructors default status to 1, and
 * the two-argument one leaves alias null; extension stays null until setExtension is called.
 */
package cn.com.ixvolio.jcee.cm.impl;

import java.util.Map;

class X509CertificateEntity {
	
	private String id;
	private String alias;
	private String value;
	private int status;
	private Map<String, Object> extension;
	
	protected X509CertificateEntity(String id, String alias, String value, int status) {
		this(id, alias, value);
		this.status = status;
	}
	
	protected X509CertificateEntity(String id, String alias, String value) {
		this(id, value);
		this.alias = alias;
	}

	protected X509CertificateEntity(String id, String value) {
		this.id = id;
		this.value = value;
		this.status = 1;
	}

	public int getStatus() {
		return status;
	}

	public String getAlias() {
		return alias;
	}

	public String getId() {
		return id;
	}

	public String getValue() {
		return value;
	}
	
	public Map<String, Object> getExtension() {
		return extension;
	}

	public void setExtension(Map<String, Object> extension) {
		this.extension = extension;
	}
}
