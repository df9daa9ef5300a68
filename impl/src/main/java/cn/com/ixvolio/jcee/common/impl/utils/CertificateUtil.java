/*
 * Computes MD5 or SHA1 fingerprint strings over an X.509 certificate's full DER encoding, and
 * reads a certificate's subject distinguished name. The String overloads first parse base64 text
 * into an X509Certificate through CertificateBuilder. They then pass it to the matching
 * certificate overload. That overload hands the encoded bytes and an algorithm name to one private
 * helper, which calls MessageDigestUtil. The main method registers the BouncyCastle provider, then
 * prints the subject of an embedded sample certificate.
 */
package cn.com.ixvolio.jcee.common.impl.utils;

import cn.com.ixvolio.jcee.utils.MessageDigestUtil;

import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.x509.extension.X509ExtensionUtil;

public class CertificateUtil {
	
	/**
	 * 以16进制字符串的形式获取base64编码表示(整个证书)的MD5指纹。
	 * 
	 * @param base64Certificate
	 * @return
	 */
	public static String getMD5FingerPrint(String base64Certificate)
			throws CertificateException {
		 // The certificate is parsed again on every call, so code that needs both fingerprints for
		 // one certificate can parse it once and use the X509Certificate overloads.
		 X509Certificate certificate = CertificateBuilder
					.buildCertificate(base64Certificate);
		return CertificateUtil.getMD5FingerPrint(certificate);
	}

	/**
	 * 以16进制字符串的形式获取base64编码表示(整个证书)的SHA1指纹。
	 * 
	 * @param base64Certificate
	 * @return
	 */
	public static String getSHA1FingerPrint(String base64Certificate)
			throws CertificateException {
		 X509Certificate certificate = CertificateBuilder
					.buildCertificate(base64Certificate);
		return CertificateUtil.getSHA1FingerPrint(certificate);
	}
	
	/**
	 * 以16进制字符串的形式获取X509Certificate类(整个证书)的MD5指纹。
	 * 
	 * @param certificate
	 * @return
	 */
	public static String getMD5FingerPrint(X509Certificate certificate)throws CertificateException{
		return getFingerPrint(certificate,"MD5");
	}
	
	/**
	 * 以16进制字符串的形式获取X509Certificate类(整个证书)的SHA1指纹。
	 * 
	 * @param certificate
	 * @return
	 */
	public static String getSHA1FingerPrint(X509Certificate certificate)throws CertificateException{
		return getFingerPrint(certificate,"SHA1");
	}
	
	/**
	 * 以16进制字符串的形式获取X509Certificate类(整个证书)的指纹。
	 * 
	 * @param certificate
	 * @param algorithm
	 * @return
	 */
	private static String getFingerPrint(X509Certificate certificate,String algorithm)throws CertificateException{
		
		String fingerPrint = null;
		try {
			// getEncoded covers the whole signed certificate, signature included, so the
			// fingerprint changes if any byte of the certificate changes, not only the public key.
			fingerPrint = MessageDigestUtil.digest(certificate.getEncoded(),
					algorithm);
		} catch (NoSuchAlgorithmException e) {}
		
		return fingerPrint;
	}
	
	public static String getSubjectItem(String item,String strCert) throws CertificateException{
		X509Certificate x509Certificate = CertificateBuilder
				.buildCertificate(strCert);
		
		// The subject distinguished name is taken in the provider's string form and returned
		// whole, without being split into its parts.
		String subjectdn = x509Certificate.getSubjectDN().getName();
		X509ExtensionUtil.getIssuerAlternativeNames(x509Certificate);
		return subjectdn;
	}
	
	public static void main(String[] args) throws Exception {
		
		// Security.addProvider appends the provider at the end of this JVM's provider list, below
		// any providers already installed.
		Security.addProvider(new BouncyCastleProvider());
		
		String cert = "MIIESDCCA7GgAwIBAgINAKSNzbZT9xB6OL1VezANBgkqhkiG9w0BAQUFADB5MQswCQYDVQQGEwJDTjEQMA4GA1UEBxMHSmlhbmdTdTESMBAGA1UEChMJU1lBTiBUZWNoMRAwDgYDVQQLEwdTdXBwb3J0MQ8wDQYDVQQDEwZURVNUQ0ExITAfBgNVBC0TGDEyOTE5NTgyMjVVNEQwMUI3RDE0NzlGQzAeFw0xNDAzMTcxNjAwMDBaFw0xOTAxMDQxNjAwMDBaMIGFMQswCQYDVQQGEwJDTjENMAsGA1UEKhMEVVNFUjEiMCAGBFUELRETGDg3NzMzRkZDRkNGQUQ4ODRFQTdBNDBGNzEOMAwGA1UEChMFU3BhcmsxDjAMBgNVBAsTBVNwYXJrMSMwIQYDVQQDHhoAUwBwAGEAcgBrACBtS4vVdShiNwAoTgAAKTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAK394PCE77lRHdg3kGqqSEc8Txyo4+6ClhCA6kCmcLbK74LhElkXtYcGTyqBgv+fO6iCnHkchQYsjZFnDjuhMuHhQBXE3AT5AF49dmnvijW394waxx7N/muD2Yp8K3x2SsdAJYcC3rcdCz86vrktCzu6nxYUJpASfRGwrY7U0ZdPVLXk17aH2c/NP2J517Hi5GJOtr+V4d5DlDv3n6pVF3XFC96jd5UBDqs/jTBWb1TRv3dowqUOXi1BOic2uZPI9cueQMCc9r5oeJPDUHqa/8KWfGE5FpFMQxjg1MZDcsCn4hvxgQ2EvSwMJwkgttzKk1+EyUCNMUxoKVav9r3rUjUCAwEAAaOCAUEwggE9MAkGA1UdEwQCMAAwIQYJYIZIAYb4QgENBBQWEk5FVE9ORSBjZXJ0aWZpY2F0ZTAdBgNVHQ4EFgQUeYjF3MRgUDdqaFvbXF8nhABHukkwgasGA1UdIwSBozCBoIAUPimQCdnOOzanjSH8mkStJZ62TXWhfaR7MHkxCzAJBgNVBAYTAkNOMRAwDgYDVQQHEwdKaWFuZ1N1MRIwEAYDVQQKEwlTWUFOIFRlY2gxEDAOBgNVBAsTB1N1cHBvcnQxDzANBgNVBAMTBlRFU1RDQTEhMB8GA1UELRMYMTI5MTk1ODIyNVU0RDAxQjdEMTQ3OUZDggkAteCoPdNpfzMwCwYDVR0PBAQDAgTwMDMGA1UdJQQsMCoGCCsGAQUFBwMCBggrBgEFBQcDBAYIKwYBBQUHAwgGCisGAQQBgjcKAwQwDQYJKoZIhvcNAQEFBQADgYEAZQTlKDK03hCLt6gR5Hb+HLgjUHQR+LN8V7eVdGH3u4ZnOutyg5KYJ8HtJl8JJQwXQA+HP7ILtamDNFueAEbxXB9xogo1kEMPtuzG6KfBAcP6QSoxxLwICBLzJM2yhRVvXTrcCMB6QVD2Sb8+PWapqQLOuhpx184DbrCRYUfHFn0=";
	
		// Prints the full subject distinguished name of the embedded sample certificate.
		String subject = getSubjectItem(",",cert);
		System.out.print(subject);
		
	}
}
