/*
 * Loads key stores back in two cases. The first is a spongycastle-written PKCS#12 file holding an
 * RSA user key with a two-certificate chain, read through PKIKeyStore. The second is an SM2 PFX
 * built by SM2PfxBuilder and read through SM2Pfx. Each case also checks that a wrong password is
 * refused with the exception that loader throws.
 */
package cn.com.ixvolio.jcee.common.impl.pkcs12;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.ixvolio.jcee.common.impl.Fixtures;
import cn.com.ixvolio.jcee.common.impl.Fixtures.Party;
import cn.com.ixvolio.jcee.common.impl.key.SM2BCPublicKey;
import cn.com.ixvolio.jcee.common.impl.x509.SM2X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.util.Arrays;

import org.junit.Test;
import org.spongycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.spongycastle.jce.provider.BouncyCastleProvider;

public class PKCS12Test {

	static final char[] PASSWORD = "123456".toCharArray();

	@Test
	public void pkiKeyStoreLoadsCertificateChainAndKey() throws Exception {
		Party ca = Fixtures.party(false, "ca", null);
		Party user = Fixtures.party(false, "user", ca);
		// spongycastle 1.58 cannot read the PBES2 keys of a JDK 17 PKCS12 file
		KeyStore ks = KeyStore.getInstance("PKCS12", new BouncyCastleProvider());
		ks.load(null, null);
		// The chain is stored user first and CA second, and getCertificateChain must return it in
		// that order.
		ks.setKeyEntry("user", user.priv, PASSWORD, new Certificate[] { user.cert, ca.cert });
		ByteArrayOutputStream pfx = new ByteArrayOutputStream();
		// The file and its key entry share one password, which both loaders below are given.
		ks.store(pfx, PASSWORD);

		// the key store is static: each constructor is used before the next one replaces it
		for (int i = 0; i < 2; i++) {
			PKIKeyStore store = i == 0 ? new PKIKeyStore() : new PKIKeyStore("PKCS12", "SC");
			// Each load gets a fresh stream over the same bytes, since loading consumes it.
			store.loadKeyStore(new ByteArrayInputStream(pfx.toByteArray()), PASSWORD);
			assertEquals(user.cert, store.getCertificate());
			assertEquals(Arrays.asList(user.cert, ca.cert), store.getCertificateChain());
			// Keys are compared by their encodings, not as objects.
			assertArrayEquals(user.priv.getEncoded(), store.getPrivateKey().getEncoded());
			try {
				// A wrong password must throw IOException; this runs after the good load on the
				// same store.
				store.loadKeyStore(new ByteArrayInputStream(pfx.toByteArray()), "654321".toCharArray());
				fail("loaded with a wrong password");
			} catch (IOException expected) {
			}
		}
	}

	@Test
	public void sm2PfxBuiltIsLoadedBack() throws Exception {
		Party p = Fixtures.party(true, "sm2", null);
		byte[] pfx = new SM2PfxBuilder().buildSM2Pfx(p.cert, p.priv, PASSWORD);

		SM2Pfx loaded = new SM2Pfx();
		loaded.loadKeyStore(pfx, PASSWORD);
		assertTrue(loaded.getX509Certificate() instanceof SM2X509Certificate);
		assertEquals(p.cert, loaded.getX509Certificate());
		assertArrayEquals(p.pub.getEncoded(),
				((SM2BCPublicKey) loaded.getX509Certificate().getPublicKey()).getEncoded());
		// The private scalar D of the generated key must equal the S of the loaded key.
		assertEquals(((BCECPrivateKey) p.priv).getD(), loaded.getPrivateKey().getS());
		try {
			// SM2Pfx reports a wrong password with KeyStoreException, not with IOException as
			// PKIKeyStore does.
			new SM2Pfx().loadKeyStore(pfx, "654321".toCharArray());
			fail("loaded with a wrong password");
		} catch (KeyStoreException expected) {
		}
	}
}
