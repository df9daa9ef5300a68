/*
 * Loads PKCS#12 data through each PKIKeyStore constructor and checks the certificate, chain and
 * private key each store returns. All four stores are loaded before any is read, and neighbours
 * get different content, so a store that returned another store's data would fail the checks.
 */
package cn.com.ixvolio.jcee.common.sdk.pkcs12;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cn.com.ixvolio.jcee.common.sdk.Fixtures;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.spongycastle.jce.provider.BouncyCastleProvider;

public class PKIKeyStoreTest {

	private static final char[] PIN = "123456".toCharArray();

	/** Each store, held side by side with the others, keeps the PFX it loaded. */
	@Test
	public void loadsPfxWithEachConstructor() throws Exception {
		List<X509Certificate> user = Arrays.asList(Fixtures.RSA_CERT, Fixtures.RSA_CA);
		List<X509Certificate> ca = Arrays.asList(Fixtures.RSA_CA);
		PKIKeyStore[] stores = { new PKIKeyStore(), new PKIKeyStore("PKCS12"), new PKIKeyStore("PKCS12", "SC"),
				new PKIKeyStore(null, "SC") };
		for (int i = 0; i < stores.length; i++) {
			// i % 2 picks the content: i = 0 and 2 get the user key with a two-certificate chain,
			// 1 and 3 the CA key with only its own certificate.
			stores[i].loadKeyStore(pfx(i % 2 == 0 ? Fixtures.RSA_KEY : Fixtures.RSA_CA_KEY, i % 2 == 0 ? user : ca), PIN);
		}
		for (int i = 0; i < stores.length; i++) {
			List<X509Certificate> chain = i % 2 == 0 ? user : ca;
			assertEquals(chain.get(0), stores[i].getCertificate());
			assertEquals(chain, stores[i].getCertificateChain());
			assertArrayEquals((i % 2 == 0 ? Fixtures.RSA_KEY : Fixtures.RSA_CA_KEY).getPrivate().getEncoded(),
					stores[i].getPrivateKey().getEncoded());
		}
	}

	private static ByteArrayInputStream pfx(KeyPair key, List<X509Certificate> chain) throws Exception {
		KeyStore pfx = KeyStore.getInstance("PKCS12", new BouncyCastleProvider());
		// A KeyStore must be loaded before entries can be set; a null stream gives an empty store.
		pfx.load(null, null);
		pfx.setKeyEntry("key", key.getPrivate(), PIN, chain.toArray(new X509Certificate[0]));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		pfx.store(out, PIN);
		return new ByteArrayInputStream(out.toByteArray());
	}
}
