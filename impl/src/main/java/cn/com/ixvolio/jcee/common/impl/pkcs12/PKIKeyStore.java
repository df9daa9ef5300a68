/*
 * Wraps a JCA KeyStore, by default PKCS12 from the SpongyCastle provider, and reads a personal
 * credential out of it. loadKeyStore must be called first: it loads the store and keeps the PIN,
 * which getPrivateKey later reuses to unlock the key. Each reader walks the aliases and looks only
 * at key entries, so trusted-certificate entries are ignored. getCertificate and getPrivateKey
 * stop at the first match, while getCertificateChain gathers the chains of all key entries.
 */
package cn.com.ixvolio.jcee.common.impl.pkcs12;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * 个人证书
 *
 */
public class PKIKeyStore {

    private KeyStore keyStore = null;

    private char[] pin = null;

    public PKIKeyStore() {
        // Registering the provider lets the "SC" lookup in initialize resolve. Adding a provider
        // that is already installed has no effect, so repeated construction adds no duplicates.
        Security.addProvider(new BouncyCastleProvider());
        initialize();
    }

    public PKIKeyStore(String type) {
        try {
            keyStore = KeyStore.getInstance(type);
        } catch (KeyStoreException e) {
            throw new IllegalArgumentException("unsupported key store type: " + type, e);
        }
    }

    public PKIKeyStore(String type, String provider) throws NoSuchProviderException {
        try {
            Security.addProvider(new BouncyCastleProvider());
            // A null type falls back to PKCS12. An unknown provider name surfaces as
            // NoSuchProviderException.
            type = type == null ? "PKCS12" : type;
            keyStore = KeyStore.getInstance(type, provider);
        } catch (KeyStoreException e) {
            throw new IllegalArgumentException("unsupported key store type: " + type, e);
        }

    }

    private void initialize() {
        try {
            keyStore = KeyStore.getInstance("PKCS12", "SC");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadKeyStore(InputStream input, char[] _pin) throws IOException, NoSuchAlgorithmException, CertificateException {
        // The PIN is kept so getPrivateKey can recover keys with the same secret that loaded the
        // store.
        pin = _pin;
        keyStore.load(input, pin);
    }

    public List<X509Certificate> getCertificateChain() throws KeyStoreException {
        List<X509Certificate> chain = new ArrayList<X509Certificate>();
        Enumeration enu = keyStore.aliases();
        String alias;
        while (enu.hasMoreElements()) {
            alias = (String) enu.nextElement();
            if (keyStore.isKeyEntry(alias)) {
                for (Certificate cert : keyStore.getCertificateChain(alias)) {
                    chain.add((X509Certificate) cert);
                }
            }
        }
        // An empty result is reported as null, not as an empty list. With two key entries holding
        // chains of 2 and 3 certificates, the list has 5 entries.
        return chain.size() > 0 ? chain : null;
    }

    public X509Certificate getCertificate() throws KeyStoreException {
        Certificate cert = null;

        Enumeration enu = keyStore.aliases();
        String alias;
        while (enu.hasMoreElements()) {
            alias = (String) enu.nextElement();
            // Only the first key entry in enumeration order counts; if there is none, the method
            // returns null.
            if (keyStore.isKeyEntry(alias)) {
                cert = keyStore.getCertificate(alias);
                break;
            }
        }
        return (X509Certificate) cert;
    }

    public PrivateKey getPrivateKey() throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        PrivateKey prvKey = null;

        Enumeration enu = keyStore.aliases();
        String alias;

        while (enu.hasMoreElements()) {
            alias = (String) enu.nextElement();
            if (!keyStore.isKeyEntry(alias)) {                 //  We need to ignore 'Trusted' entries
                continue;
            }

            // The key is recovered with the PIN from loadKeyStore. A null result lets the loop
            // move on to the next key entry.
            prvKey = (PrivateKey) keyStore.getKey(alias, pin);
            if (prvKey != null) {
                break;
            }
        }

        return prvKey;
    }
}
