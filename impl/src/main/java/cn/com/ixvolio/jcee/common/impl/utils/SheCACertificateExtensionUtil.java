/*
 * Reads an identity code from a custom certificate extension whose value is a sequence of (OID,
 * OCTET STRING) pairs. The code is the OCTET STRING paired with IDENTITY_CODE_EXTENSION.
 * getIdentityCode parses a base64 certificate through CertificateConverter, walks the pairs in
 * order and stops at the first match. The main method runs it on an embedded sample and splits the
 * result into a two-character type and the remaining code.
 */
package cn.com.ixvolio.jcee.common.impl.utils;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Iterator;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DEROctetString;

/**
 * 上海CA证书扩展项获取类
 */

public class SheCACertificateExtensionUtil {

    //上海CA证书扩展项(OID)
    private static final String UNIQUE_EXTENSION = "1.2.156.1.8888";

    //身份编码扩展项(OID)
    private static final String IDENTITY_CODE_EXTENSION = UNIQUE_EXTENSION + ".148";

    /**
     * Returns null when the extension holds no pair with the identity OID. Any parse or cast
     * failure, such as a pair whose first element is not an OID, becomes a CertificateException
     * with the original exception kept as its cause.
     */
    public static String getIdentityCode(String b64Certificate) throws CertificateException {

        String identityCode = null;
        //初始化证书 获取证书指定OID扩展项的值
        try {
            X509Certificate cert = CertificateConverter.fromBase64(b64Certificate);
            // getExtensionValue returns the extension value still wrapped in its DER OCTET STRING,
            // so it is unwrapped once before the inner sequence can be parsed.
            byte[] extBinary = cert.getExtensionValue(UNIQUE_EXTENSION);

            DEROctetString octetString = (DEROctetString) DEROctetString.fromByteArray(extBinary);
            ASN1Sequence sequence = ASN1Sequence.getInstance(octetString.getOctets());
            Iterator iterator = sequence.iterator();
            ASN1Sequence item = null;
            ASN1ObjectIdentifier identifier = null;

            //遍历集合获取关键项值
            while (iterator.hasNext()) {
                // Every element must itself be a sequence, otherwise the cast throws and the whole
                // lookup fails instead of skipping that element.
                item = (ASN1Sequence) iterator.next();
                identifier = (ASN1ObjectIdentifier) item.getObjectAt(0);

                // The target OID is the parent OID plus ".148", that is 1.2.156.1.8888.148,
                // compared against the pair's first element as a dotted string.
                if (identifier.getId().equals(IDENTITY_CODE_EXTENSION)) {
                    octetString = (DEROctetString) item.getObjectAt(1);
                    // The bytes are decoded with the platform default charset, so non-ASCII codes
                    // may read differently on JVMs with different defaults.
                    identityCode = new String(octetString.getOctets());
                    break;
                }
            }

        } catch (Exception e) {
            throw new CertificateException("获取身份信息失败，" + e.getMessage(), e);
        }
        return identityCode;
    }

    public static void main(String[] args) throws Exception {
            String b64Certificate = "MIIFnTCCBIWgAwIBAgIQUUPJHGFT+MEA0bup1vCjTDANBgkqhkiG9w0BAQsFADAzMQswCQYDVQQG" +
                    "EwJDTjERMA8GA1UECgwIVW5pVHJ1c3QxETAPBgNVBAMMCFNIRUNBIEcyMB4XDTE4MDEwNDA3NTEy" +
                    "OFoXDTE4MDQwNDE1NTk1OVowMDELMAkGA1UEBhMCQ04xCzAJBgNVBAMMAmRoMRQwEgYDVQQUEwsx" +
                    "ODEyMDE3OTg1NzCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAMNZMccsFiTOs7vS4gDC" +
                    "StmzqLfZpXogH/b/SqH0431khiX3YWbMeGY8Q/tccs/bN4kfdGJ4VZxhiEf5v8ORvjud4UwGOJk4" +
                    "MMOn2cDYGdR4IRAeFsVRWFB+joI5/97M8sqw+U7+lywvlvC1jTACgliNfa9owrDRqG6Xn8XkyHdP" +
                    "06qedOCvT+68NefJIkKnsLl6jwjqtgBfKpWxAxuxkK4CRHO5ji/AjNOAyfbnAYXs7Z+X+gnaHYOf" +
                    "ARLQi+SBe7JpTFQdmR2+faT8WQV/WCt4YpU35b6HE8Vf6b4wYUWWqty8reJvEk9z++wYoevnewC9" +
                    "gk+ygVY1yoQflcyuUC0CAwEAAaOCAq4wggKqMB8GA1UdIwQYMBaAFFaI3uMYQ4K3cqQm60SpYtCH" +
                    "xKwmMB0GA1UdDgQWBBQ2gmj9iGU+pgPbhc/NEmYmFTHdKTALBgNVHQ8EBAMCBsAwHQYDVR0lBBYw" +
                    "FAYIKwYBBQUHAwIGCCsGAQUFBwMEMEIGA1UdIAQ7MDkwNwYJKoEcAYbvOoEVMCowKAYIKwYBBQUH" +
                    "AgEWHGh0dHA6Ly93d3cuc2hlY2EuY29tL3BvbGljeS8wCQYDVR0TBAIwADB9BggrBgEFBQcBAQRx" +
                    "MG8wOAYIKwYBBQUHMAGGLGh0dHA6Ly9vY3NwMy5zaGVjYS5jb20vb2NzcC9zaGVjYS9zaGVjYS5v" +
                    "Y3NwMDMGCCsGAQUFBzAChidodHRwOi8vbGRhcDIuc2hlY2EuY29tL3Jvb3Qvc2hlY2FnMi5kZXIw" +
                    "gdwGA1UdHwSB1DCB0TA1oDOgMYYvaHR0cDovL2xkYXAyLnNoZWNhLmNvbS9DQTIwMDExL1JBOTAz" +
                    "MS9DUkwxMS5jcmwwgZeggZSggZGGgY5sZGFwOi8vbGRhcDIuc2hlY2EuY29tOjM4OS9jbj1DUkwx" +
                    "MS5jcmwsb3U9UkE5MDMxLG91PUNBMjAwMTEsb3U9Y3JsLG89VW5pVHJ1c3Q/Y2VydGlmaWNhdGVS" +
                    "ZXZvY2F0aW9uTGlzdD9iYXNlP29iamVjdENsYXNzPWNSTERpc3RyaWJ1dGlvblBvaW50MIGOBgYq" +
                    "gRwBxTgEgYMwgYAwSQYIKoEcAcU4gRAEPWxkYXA6Ly9sZGFwMi5zaGVjYS5jb20vb3U9c2hlY2Eg" +
                    "Y2VydGlmaWNhdGUgY2hhaW4sbz1zaGVjYS5jb20wEQYIKoEcAcU4gRMEBTY2MDU1MCAGCCqBHAHF" +
                    "OIEUBBRTRjMyMDExMzE5OTIxMDI4MDQxMTANBgkqhkiG9w0BAQsFAAOCAQEAVcRvQBUpnVSY2COA" +
                    "6p7gcRTmkg9ZLty+4mQeklC+p1AnLMS3iSqSf86BAHfDHtCWV+vCLW42P4+Xc/Rvwd5/r/c0+Kws" +
                    "rTOocehQkor/NsizDif9bcqktNHKLLtuiD6+HQq4UxYiomqmbNJjjiYEg157NuNWWMK/G2x5huIi" +
                    "kMAuaIyBl9+mJEyWMRd2uQAKLHnNDdxLWq+hJ/XWwv0cMTDuSCqfu9f2rdg/97EkZ17EnZVoCxnJ" +
                    "8Ou8DXoAnOf/DH8HTFtz7IJVGaoMDOZdimyCZCbwA2G/ODnj/HJGaODy/cO/QxqNC6JyqHXe4S4a" +
                    "53yAxxhClp2/nzRzmczobg==";

            // The returned string must have at least two characters, or substring(0,2) throws
            // StringIndexOutOfBoundsException.
            String identityTypeAndCode = getIdentityCode(b64Certificate);
            if (identityTypeAndCode != null) {
                //前两位为身份类型，其余为身份编码
                String identityType = identityTypeAndCode.substring(0,2);
                String identityCode = identityTypeAndCode.substring(2);
                System.out.println("identity type=" + identityType);
                System.out.println("identity code=" + identityCode);
            }
        }

}
