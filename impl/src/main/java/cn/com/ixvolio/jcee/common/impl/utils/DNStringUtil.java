/*
 * Converts distinguished-name strings into key/value maps, and normalizes X500Name values by
 * re-encoding them through the JDK X500Principal. getMapFromDN works on plain text only, while
 * sortX500Name works on the ASN.1 form, and the two share no state.
 */
package cn.com.ixvolio.jcee.common.impl.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.spongycastle.asn1.ASN1OutputStream;
import org.spongycastle.asn1.x500.X500Name;

public class DNStringUtil {

	/**
	 * Hides escaped commas behind a marker, splits on commas, then restores each escaped comma,
	 * backslash included. Example: "CN=a\,b, O=x" gives {CN="a\,b", O="x"}. A later duplicate key
	 * overwrites an earlier one. Each piece needs '=' followed by a value, or indexing kv[1]
	 * throws.
	 */
	public static Map<String, String> getMapFromDN(String dn) {
		
		String escapedCommaMarker="__@@##@@__";
		String escapedComma="\\,";
		String tempDN=dn.replace(escapedComma, escapedCommaMarker);
		String[] rdns = tempDN.split(",");
		
		Map<String, String> map = new HashMap<String, String>();
		for (String s : rdns) {
			String[] kv = s.split("=");
			map.put(kv[0].trim(), kv[1].replace(escapedCommaMarker,escapedComma).trim());
		}
		return map;
	}

	/**
	 * 预处理DN串
	 * @param name
	 * @return
	 */
	public static X500Name sortX500Name(X500Name name) {
		return sortX500Name(name,false);
	}
	
	/**
	 * 预处理DN串
	 * @param name
	 * @param reencode true表示强制重编码
	 * @return
	 */
	public static X500Name sortX500Name(X500Name name, boolean reencode) {
		String nameStr = name.toString();
		// Only the first comma-separated RDN of the string form is checked. It must read exactly
		// C=CN, ignoring case and with no surrounding spaces, for the name to be returned as is.
		String[] rdns = nameStr.split(",");
		
		ByteArrayOutputStream bOut = null;
		try {
			if (reencode) {
				// 强制重编码
				bOut = new ByteArrayOutputStream();
				ASN1OutputStream aOut = new ASN1OutputStream(bOut);
				try {
					aOut.writeObject(name);
				} catch (IOException e) {
					throw new Exception(e);
				}
				// X500Principal.getName() renders the name in RFC 2253 form, which lists RDNs in
				// the reverse of their encoded order. A new X500Name is then parsed from that
				// string.
				X500Principal principal = new X500Principal(bOut.toByteArray());
				name = new X500Name(principal.getName());

			} else if (!rdns[0].equalsIgnoreCase("C=CN")) {
				// 如果没有国家在前，则重编码
				bOut = new ByteArrayOutputStream();
				ASN1OutputStream aOut = new ASN1OutputStream(bOut);
				try {
					aOut.writeObject(name);
				} catch (IOException e) {
					throw new Exception(e);
				}
				X500Principal principal = new X500Principal(bOut.toByteArray());
				name = new X500Name(principal.getName());
				
			}
		} catch (Exception e) {
			// On any failure the stack trace is printed and the input name is returned unchanged,
			// because name is reassigned only after the whole conversion succeeds.
			e.printStackTrace();
		} finally {
			if (bOut != null) {
				try {
					bOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return name;
	}

	public static void main(String[] args) throws Exception 
	{

		String dn="ST=山东, C=CN, L=青岛, O=科室, OU=测试单位, CN=李四@110101199001010000@123456@1";
		
		Map rdnMap=getMapFromDN(dn);
		System.out.println(rdnMap.get("CN"));
	}

}
