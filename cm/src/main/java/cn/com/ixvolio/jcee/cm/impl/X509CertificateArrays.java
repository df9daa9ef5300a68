/*
 * Static helpers narrow a list of certificates to a new list by key usage, private key
 * availability, CA flag, issuer name or extension entries, leaving the input list unchanged. Each
 * filter appends matches in list order. The issuer name filters loop over the given names first,
 * so a certificate appears once for each name it matches. The X500Principal overloads chain down
 * to the four-argument form, defaulting the CA flag to 0 and key usage checking to true. A main
 * method builds sample certificates from one embedded Base64 certificate and runs the extension
 * filter on them.
 */
package cn.com.ixvolio.jcee.cm.impl;

import cn.com.ixvolio.jcee.common.impl.utils.CertificateConverter;

import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public class X509CertificateArrays {

	public static List<ICertificate> filter(List<ICertificate> arrays, int[] usages) {
		List<ICertificate> target = new ArrayList<ICertificate>();
		for(ICertificate t : arrays) {
			if (t.hasKeyUsage(usages)) {
				target.add(t);
			}
		}
		return target;
	}
	
	public static List<ICertificate> filter(List<ICertificate> arrays, boolean isPrivateAccessible) {
		List<ICertificate> target = new ArrayList<ICertificate>();
		for(ICertificate t : arrays) {
			if (t.isPrivateKeyAccessible() == isPrivateAccessible) {
				target.add(t);
			}
		}
		return target;
	}
	
	public static List<ICertificate> filter(List<ICertificate> arrays, int mask) {
		List<ICertificate> target = new ArrayList<ICertificate>();
		for(ICertificate t : arrays) {
			// A mask of 1 keeps CAs, and any other value, not just 0, keeps non-CAs; the CA test
			// here always checks key usage.
			if (t.isCA(true) == (mask == 1)) {
				target.add(t);
			}
		}
		return target;
	}
	
	public static List<ICertificate> filter(List<ICertificate> arrays, X500Principal[] subjectDN) {
		// Defaults mask to 0, so only non-CA certificates are kept, with key usage checked.
		return filter(arrays, subjectDN, 0);
	}
	
	public static List<ICertificate> filter(List<ICertificate> arrays, String[] subjectDN) throws CertificateEncodingException {
		List<ICertificate> target = new ArrayList<ICertificate>();
		// Despite the parameter name, each string is compared with the certificate's issuer DN
		// exactly, so case and spacing must match; results are grouped by name.
		for(String tsubjectDN : subjectDN) {
			for(ICertificate t : arrays) {
				String issuerDN = t.getIssuerDN();
				if (issuerDN.equals(tsubjectDN)) {
					target.add(t);
				}
			}
		}
		return target;
	}
	
	
	public static List<ICertificate> filter(List<ICertificate> arrays, X500Principal[] subjectDN, int mask) {
		return filter(arrays, subjectDN, mask, true);
	}
	
	/**
	 * Selects the certificates issued by one of the given subjects.
	 * 
	 * @param mask 1: CA; 0: not CA
	 * @param checkKeyUsage TRUE: check key usage; FALSE: not check
	 */
	public static List<ICertificate> filter(List<ICertificate> arrays, X500Principal[] subjectDN, int mask, boolean checkKeyUsage) {
		List<ICertificate> target = new ArrayList<ICertificate>();
		for(X500Principal tsubjectDN : subjectDN) {
			for(ICertificate t : arrays) {
				// The CA test runs first, so a certificate with the wrong CA status is never
				// compared by issuer.
				if (t.isCA(checkKeyUsage) == (mask == 1)) {
					X500Principal issuerDN = t.getX509Certificate().getIssuerX500Principal();
					// Compares the string forms of the principals, so two names that mean the same
					// but are written differently do not match.
					if (issuerDN.toString().equals(tsubjectDN.toString())) {
						target.add(t);
					}
				}
			}
		}
		return target;
	}
	
	/**
	 * Keeps a certificate only when every key of paraMap is present in its extension map with an
	 * equal value. Example: with {host=blue}, the maps {mac=123, host=blue} and {mac=456,
	 * host=blue} pass, {xx=123, host=audio} fails on the value, and an empty map fails on the
	 * missing key.
	 */
	public static List<ICertificate> filter(List<ICertificate> arrays, Map paraMap) {
		List<ICertificate> target = new ArrayList<ICertificate>();
		
		Set keySet = paraMap.keySet();
		int conditionNumber = paraMap.size();
		Map<String, Object> extension = null;
		for (ICertificate t : arrays) {
			extension = t.getExtension();
			// Certificates with no extension map are dropped even when paraMap is empty; with an
			// empty paraMap every certificate that has a map passes, since 0 conditions equal 0
			// matches.
			if (extension != null) {
				int count = 0;
				for (Iterator iterator = keySet.iterator(); iterator.hasNext();) {
					// The casts require String keys and values in paraMap, otherwise a
					// ClassCastException is thrown.
					String key = (String) iterator.next();
					String value = (String) paraMap.get(key);
					if (extension.containsKey(key)
							&& extension.get(key).equals(value)) {
						count++;
					}
				}
				if (conditionNumber == count) {
					target.add(t);
				}
					
				
			}
		}

		return target;
	}
	
	public static void main(String[] args) throws Exception {


		List<ICertificate> target = new ArrayList<ICertificate>();
		
		Map<String, Object> paraMap = null;
		String value = "MIIC4zCCAkygAwIBAgINAOjWFT6VMhbXb4htzzANBgkqhkiG9w0BAQUFADB5MQswCQYDVQQGEwJDTjEQMA4GA1UEBxMHSmlhbmdTdTESMBAGA1UEChMJU1lBTiBUZWNoMRAwDgYDVQQLEwdTdXBwb3J0MQ8wDQYDVQQDEwZURVNUQ0ExITAfBgNVBC0TGDEyOTE5NTgyMjVVNEQwMUI3RDE0NzlGQzAeFw0xNTA1MjYxNjAwMDBaFw0xODAzMTUxNjAwMDBaMGExCzAJBgNVBAYTAkNOMQ0wCwYDVQQqEwRVU0VSMQ4wDAYDVQQKEwVTcGFyazEOMAwGA1UECxMFU3BhcmsxIzAhBgNVBAMeGgBTAHAAYQByAGsAIG1Li9V1KGI3AChW2wApMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDU0gHHbPK0yNvKzg+vJB6817AgVwAd5lnE9i1VbLPsbDuqHP1laUkPGjlSS3kYfSqdG4lLonioE40P7EpjruJHMGsUbZefe3Q02ZcUyOOIz3BwClwR8gtSzoOTQuHem6gfqHco6fqmOcJ1NhguYXsWA69UE9FucfOEH7QbkdmfXQIDAQABo4GGMIGDMAkGA1UdEwQCMAAwHQYDVR0OBBYEFN5LuiGh4Lmy0pSft1cWgYJnfCXQMCkGA1UdJQQiMCAGCCsGAQUFBwMCBggrBgEFBQcDBAYKKwYBBAGCNwoDBDAfBgNVHSMEGDAWgBQ+KZAJ2c47NqeNIfyaRK0lnrZNdTALBgNVHQ8EBAMCBPAwDQYJKoZIhvcNAQEFBQADgYEAkx0XnmMLXw3ZxYR/RmF8KXwa14lR8YUv1HV4QqrrOU18CrkI1ohMsRjoIbR6Jv7ko/yPDzG6LivZ9JdYvKJv6viZaBxi3HyEfdelin1LW/Cs5aaQjizbf7oP9b2J3xlSsJAwP2mrtaqaX1kBpnvgakjKBH69ShHTn3KfpRSWkz0=";
		java.security.cert.X509Certificate x509Certificate = CertificateConverter.fromBase64(value);
		// The derived alias is reused as the id of every sample record so that the constructor's
		// key id check passes.
		String keyId = PublicKeyAliasUtil.getAlias(x509Certificate);
		System.out.println(keyId);
		paraMap = new HashMap<String, Object>();
		paraMap.put("mac", "123");
		paraMap.put("host", "blue");
		// Status 1 makes the value parse as a certificate; the null private key leaves each sample
		// without a private key.
		X509CertificateEntity e1 = new X509CertificateEntity(keyId, "alias1", value, 1);
		e1.setExtension(paraMap);
		X509Certificate c1 = new X509Certificate(e1, null);
		target.add(c1);
		
		paraMap = new HashMap<String, Object>();
		paraMap.put("mac", "456");
		paraMap.put("host", "blue");
		X509CertificateEntity e2 = new X509CertificateEntity(keyId, "alias2", value, 1);
		e2.setExtension(paraMap);
		X509Certificate c2 = new X509Certificate(e2, null);
		target.add(c2);
		
		paraMap = new HashMap<String, Object>();
		paraMap.put("xx", "123");
		paraMap.put("host", "audio");
		X509CertificateEntity e3 = new X509CertificateEntity(keyId, "alias3", value, 1);
		e3.setExtension(paraMap);
		X509Certificate c3 = new X509Certificate(e3, null);
		target.add(c3);
		
		paraMap = new HashMap<String, Object>();
		X509CertificateEntity e4 = new X509CertificateEntity(keyId, "alias4", value, 1);
		e4.setExtension(paraMap);
		X509Certificate c4 = new X509Certificate(e4, null);
		target.add(c4);
		
		Map<String, Object> conditionMap = new HashMap<String, Object>();
		conditionMap.put("host", "blue");
		// With host=blue, only alias1 and alias2 match; alias3 has another host and alias4 has no
		// host entry.
		filter(target, conditionMap);
		System.out.println(1);
	}
}
