/*
 * Reads a certificate chain, a single certificate and a private key out of a key store. The
 * constructors choose the default type, a named type, or a type plus a provider. loadKeyStore
 * passes the stream and pin to the same wrapped instance that the getters read.
 */
package cn.com.ixvolio.jcee.common.sdk.pkcs12;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

public class PKIKeyStore {
	private cn.com.ixvolio.jcee.common.impl.pkcs12.PKIKeyStore keyStore;

	public PKIKeyStore() {
		this.keyStore = new cn.com.ixvolio.jcee.common.impl.pkcs12.PKIKeyStore();
	}

	public PKIKeyStore(final String type) {
		this.keyStore = new cn.com.ixvolio.jcee.common.impl.pkcs12.PKIKeyStore(type);
	}

	/**
	 * Only this constructor can fail, with NoSuchProviderException when the impl rejects the
	 * provider name.
	 */
	public PKIKeyStore(final String type, final String provider) throws NoSuchProviderException {
		this.keyStore = new cn.com.ixvolio.jcee.common.impl.pkcs12.PKIKeyStore(type, provider);
	}

	/**
	 * The stream and pin go to the impl unchanged; format, digest and certificate errors surface
	 * as the three checked exceptions.
	 */
	public void loadKeyStore(final InputStream input, final char[] _pin) throws IOException, NoSuchAlgorithmException, CertificateException {
		this.keyStore.loadKeyStore(input, _pin);
	}

	public List<X509Certificate> getCertificateChain() throws KeyStoreException {
		return this.keyStore.getCertificateChain();
	}

	public X509Certificate getCertificate() throws KeyStoreException {
		return this.keyStore.getCertificate();
	}

	/**
	 * UnrecoverableKeyException here signals that the impl could not recover the key from the
	 * loaded store.
	 */
	public PrivateKey getPrivateKey() throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
		return this.keyStore.getPrivateKey();
	}
}
