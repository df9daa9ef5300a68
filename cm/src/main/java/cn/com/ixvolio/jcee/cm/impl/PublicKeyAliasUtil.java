/*
 * Derives a hex key identifier from a public key. The certificate overloads simply extract the key
 * and use the same derivation, so a certificate and its key yield the same alias.
 */
package cn.com.ixvolio.jcee.cm.impl;

import cn.com.ixvolio.jcee.common.impl.utils.CertificateExtensionUtil;
import cn.com.ixvolio.jcee.utils.StringConverter;

import java.security.PublicKey;

public class PublicKeyAliasUtil {
    /**
     * Takes this package's X509Certificate type, unwrapped through getX509Certificate, as distinct
     * from the java.security.cert overload below.
     */
    public static String getAlias(X509Certificate x509Certificate) {
        return getAlias(x509Certificate.getX509Certificate().getPublicKey());
    }

    public static String getAlias(java.security.cert.X509Certificate x509Certificate) {
        return getAlias(x509Certificate.getPublicKey());
    }

    public static String getAlias(PublicKey publicKey) {
        String publicKeyAlias = null;
        try {
            publicKeyAlias = StringConverter.toHexadecimal(CertificateExtensionUtil.getKeyIdentifier(publicKey));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return publicKeyAlias;
    }
}
