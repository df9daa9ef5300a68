/*
 * Checks private key encryption by KeyEncryptor, PBEKeyEncryptor and PKCS5PBES2, each with a right
 * and a wrong PIN. It also checks key building from PKCS#8, X.509 and raw point encodings for RSA
 * and SM2. Each encryptor reports a wrong PIN with its own exception type, so each assertRefused
 * names a different one. The SC provider added in the first test stays registered for the rest of
 * the JVM.
 */
package cn.com.ixvolio.jcee.common.sdk.key;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cn.com.ixvolio.jcee.common.impl.key.SparkECPrivateKey;
import cn.com.ixvolio.jcee.common.sdk.Fixtures;
import cn.com.ixvolio.jcee.common.sdk.security.SM2BCKeyPair;
import cn.com.ixvolio.jcee.common.sdk.utils.PrivateKeyBuilder;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;

import org.junit.Test;
import org.spongycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.util.encoders.Base64;

public class KeyTest {

	private static final PrivateKey RSA = Fixtures.RSA_KEY.getPrivate();

	@Test
	public void encryptsPrivateKeys() throws Exception {
		final byte[] plain = RSA.getEncoded();
		final byte[] byKeyEncryptor = KeyEncryptor.encryptKey(RSA, "pin".getBytes());
		// A correct PIN must give back exactly the PKCS#8 encoding of the RSA key.
		assertArrayEquals(plain, KeyEncryptor.decryptKey(byKeyEncryptor, "pin".getBytes()));
		Fixtures.assertRefused(UnrecoverableKeyException.class, plain,
				() -> KeyEncryptor.decryptKey(byKeyEncryptor, "pim".getBytes()));

		// the caller names the provider, so the caller registers it
		Security.addProvider(new BouncyCastleProvider());
		// The encryptor built without arguments and the one bound to the SC provider must behave
		// alike.
		for (final PBEKeyEncryptor encryptor : new PBEKeyEncryptor[] { new PBEKeyEncryptor(), new PBEKeyEncryptor("SC") }) {
			final byte[] encrypted = encryptor.encryptKey(RSA, "pin".toCharArray());
			assertArrayEquals(plain, encryptor.decryptKey(encrypted, "pin".toCharArray()));
			Fixtures.assertRefused(IOException.class, plain, () -> encryptor.decryptKey(encrypted, "pim".toCharArray()));
		}
		try {
			// An unknown provider name fails already at encryption, as an IOException.
			new PBEKeyEncryptor("NoSuchProvider").encryptKey(RSA, "pin".toCharArray());
			fail("the named provider must be used");
		} catch (IOException expected) {
		}

		final PKCS5PBES2 pbes2 = new PKCS5PBES2();
		final byte[] encrypted = pbes2.encryptKey(plain, "pin".toCharArray());
		// The output is an EncryptedPrivateKeyInfo whose encryption algorithm is PBES2.
		assertEquals(PKCSObjectIdentifiers.id_PBES2, EncryptedPrivateKeyInfo.getInstance(encrypted)
				.getEncryptionAlgorithm().getAlgorithm());
		assertArrayEquals(plain, pbes2.decryptKey(encrypted, "pin".toCharArray()));
		Fixtures.assertRefused(InvalidKeyException.class, plain, () -> pbes2.decryptKey(encrypted, "pim".toCharArray()));
	}

	@Test
	public void buildsKeys() throws Exception {
		byte[] pkcs8 = RSA.getEncoded();
		String base64 = Base64.toBase64String(pkcs8);
		// Each builder must give a key that re-encodes to the same PKCS#8 bytes, whether it starts
		// from Base64 text, raw PKCS#8, or PKCS#8 with the JDK's SunRsaSign provider.
		for (PrivateKey key : new PrivateKey[] { RSAPrivateKeyGenerator.buildPrivateKey(base64),
				RSAPrivateKeyGenerator.buildPrivateKey(pkcs8), RSAPrivateKeyGenerator.buildPrivateKey(pkcs8, "SunRsaSign"),
				PrivateKeyBuilder.buildPrivateKey(base64), PrivateKeyBuilder.buildPrivateKey(pkcs8),
				PrivateKeyBuilder.buildPrivateKey(pkcs8, "SunRsaSign") }) {
			assertArrayEquals(pkcs8, key.getEncoded());
		}
		byte[] spki = Fixtures.RSA_KEY.getPublic().getEncoded();
		for (PublicKey key : new PublicKey[] { RSAPublicKeyGenerator.buildPublicKey(spki),
				RSAPublicKeyGenerator.buildPublicKey(spki, "SunRsaSign") }) {
			assertArrayEquals(spki, key.getEncoded());
		}
		try {
			// Here an unknown provider is reported as InvalidKeyException, unlike the IOException
			// from PBEKeyEncryptor.
			RSAPublicKeyGenerator.buildPublicKey(spki, "NoSuchProvider");
			fail("an unknown provider must be refused");
		} catch (InvalidKeyException expected) {
		}

		SM2BCKeyPair sm2 = Fixtures.SM2_KEY;
		SparkECPrivateKey parsed = PrivateKeyBuilder.buildSparkECPrivateKey(
				Base64.toBase64String(sm2.getSM2BCPrivateKey().getEncoded()));
		assertEquals(sm2.getBCECPrivateKey().getD(), parsed.getECPrivateKey().getD());
		assertEquals(sm2.getBCECPublicKey().getQ(), parsed.getECPublicKey().getQ());

		// The uncompressed encoding is 0x04, then the 32-byte x, then the 32-byte y: 65 bytes for
		// this 256-bit curve.
		byte[] point = sm2.getBCECPublicKey().getQ().getEncoded(false);
		SM2BCPublicKey fromPoint = new SM2BCPublicKey(sm2.getBCECPublicKey().getQ());
		SM2BCPublicKey fromEncoded = new SM2BCPublicKey(point);
		assertArrayEquals(point, fromPoint.getEncoded());
		assertArrayEquals(point, fromEncoded.getEncoded());
		// Index 64 is the last byte of y. Flipping its low bit gives a point the constructor must
		// reject as off the curve.
		point[64] ^= 1;
		try {
			new SM2BCPublicKey(point);
			fail("a point off the curve must be refused");
		} catch (InvalidKeyException expected) {
		}
	}
}
