/*
 * Exercises SparkSignature, SM2Signature, SparkMessageDigest and SparkCipher against separate
 * spongycastle code. SM2 signatures are checked with SM2Signer, SM3 digests with and without the Z
 * prefix are recomputed with SM3Digest, and SM2 ciphertext is unpacked and decrypted with
 * SM2Engine. Each verify or decrypt check is also run on a changed message or a wrong key, which
 * must be refused. Keys and certificates come from the shared Fixtures.
 */
package cn.com.ixvolio.jcee.common.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.ixvolio.jcee.common.impl.CipherException;
import cn.com.ixvolio.jcee.common.sdk.ecc.SM2Signature;
import cn.com.ixvolio.jcee.common.sdk.security.SM2BCKeyPair;

import java.security.Key;

import org.junit.Test;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.crypto.digests.SM3Digest;
import org.spongycastle.crypto.engines.SM2Engine;
import org.spongycastle.crypto.params.ECDomainParameters;
import org.spongycastle.crypto.params.ECPrivateKeyParameters;
import org.spongycastle.math.ec.ECPoint;
import org.spongycastle.util.Arrays;
import org.spongycastle.util.BigIntegers;
import org.spongycastle.util.encoders.Hex;

public class SparkCryptoTest {

	private static final SM2BCKeyPair SM2 = Fixtures.SM2_KEY;
	private static final byte[] MESSAGE = "message to protect".getBytes();
	/**
	 * Differs from MESSAGE only in the case of its last letter, so a verify that accepts it is not
	 * checking the content.
	 */
	private static final byte[] CHANGED = "message to protecT".getBytes();

	@Test
	public void signAndVerify() throws Exception {
		SparkSignature signer = SparkSignature.getInstance("ECDSASM2withSM3");
		// The user ID goes into Z, so the separate check below must pass the same ID.
		signer.initUserID("alice@example.com");
		signer.initSign(SM2.getBCECPrivateKey());
		signer.update(MESSAGE);
		// The public key is passed because Z is computed from the signer's public point.
		byte[] signature = signer.sign(SM2.getSM2BCPublicKey());
		assertTrue(Fixtures.sm2Verify(SM2, "alice@example.com", MESSAGE, signature));
		SparkSignature verifier = SparkSignature.getInstance("ECDSASM2withSM3");
		verifier.initUserID("alice@example.com");
		// One verifier serves both inputs: initVerify restarts it for each round, while the user
		// ID set once before the loop must still apply.
		for (byte[] data : new byte[][] { MESSAGE, CHANGED }) {
			verifier.initVerify(SM2.getSM2BCPublicKey());
			verifier.update(data);
			// data == MESSAGE compares references, so it is true only in the first round;
			// verification must succeed there and fail for CHANGED.
			assertEquals(data == MESSAGE, verifier.verify(signature));
		}

		SM2Signature sm2 = new SM2Signature();
		sm2.initUserID("bob");
		sm2.update(MESSAGE);
		// SM2Signature takes the private scalar as raw bytes. asUnsignedByteArray left-pads d with
		// zeros to 32 bytes, so a d with leading zero bytes still has the full 256-bit length.
		signature = sm2.sign(BigIntegers.asUnsignedByteArray(32, SM2.getBCECPrivateKey().getD()), SM2.getSM2BCPublicKey());
		assertTrue(Fixtures.sm2Verify(SM2, "bob", MESSAGE, signature));
		for (byte[] data : new byte[][] { MESSAGE, CHANGED }) {
			sm2.initVerify(SM2.getSM2BCPublicKey());
			sm2.update(data);
			assertEquals(data == MESSAGE, sm2.verify(signature));
		}

		SparkSignature rsaSigner = SparkSignature.getInstance("SHA1withRSA");
		rsaSigner.initSign(Fixtures.RSA_KEY.getPrivate());
		rsaSigner.update(MESSAGE);
		signature = rsaSigner.sign();
		for (byte[] data : new byte[][] { MESSAGE, CHANGED }) {
			// RSA verification is set up from RSA_CERT, whose public key pairs with the RSA_KEY
			// private key that signed.
			rsaSigner.initVerify(Fixtures.RSA_CERT);
			rsaSigner.update(data);
			assertEquals(data == MESSAGE, rsaSigner.verify(signature));
		}
	}

	@Test
	public void sm3WithAndWithoutZ() throws Exception {
		SparkMessageDigest digest = SparkMessageDigest.getInstance("SM3");
		byte[] abc = "abc".getBytes();
		// Expected SM3 digest of the three bytes abc, used for the plain, reset and
		// separate-instance cases.
		byte[] expected = Hex.decode("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0");
		assertArrayEquals(expected, digest.digest(abc));
		digest.update(MESSAGE);
		// reset must drop the MESSAGE bytes fed just before, so the next digest again covers abc
		// alone.
		digest.reset();
		assertArrayEquals(expected, digest.digest(abc));
		// a digest obtained later is a digest of its own
		digest.update(abc);
		SparkMessageDigest other = SparkMessageDigest.getInstance("SM3");
		other.update(MESSAGE);
		// The bytes fed to other do not reach digest, which still returns the digest of abc alone.
		assertArrayEquals(expected, digest.digest());

		byte[] id = "alice@example.com".getBytes();
		ECPoint q = SM2.getSM2BCPublicKey().getQ().normalize();
		ECDomainParameters curve = Fixtures.SM2_DOMAIN;
		// ENTL is the ID length in bits as two big-endian bytes: the 17-byte ID gives 136 bits,
		// 0x88. The fixed 0 high byte holds only for IDs under 32 bytes.
		byte[] entl = { 0, (byte) (id.length * 8) };
		// Z is the SM3 of ENTL, the ID, the curve's a and b, G's x and y, and the key's x and y,
		// each field element in its fixed 32-byte encoding. q is normalized first so its affine
		// coordinates can be read.
		byte[] z = sm3(entl, id, curve.getCurve().getA().getEncoded(), curve.getCurve().getB().getEncoded(),
				curve.getG().getAffineXCoord().getEncoded(), curve.getG().getAffineYCoord().getEncoded(),
				q.getAffineXCoord().getEncoded(), q.getAffineYCoord().getEncoded());
		// After initUserID the digest must hash Z before the message. The reset after feeding
		// MESSAGE must keep Z while dropping the data.
		digest.initUserID(SM2.getSM2BCPublicKey().getQ(), id);
		digest.update(MESSAGE);
		digest.reset();
		assertArrayEquals(sm3(z, abc), digest.digest(abc));
		// Repeating the call shows that finishing a digest restarts it with the Z prefix still in
		// place.
		assertArrayEquals(sm3(z, abc), digest.digest(abc));
	}

	private static byte[] sm3(byte[]... parts) {
		SM3Digest sm3 = new SM3Digest();
		for (byte[] part : parts) {
			sm3.update(part, 0, part.length);
		}
		byte[] out = new byte[32];
		sm3.doFinal(out, 0);
		return out;
	}

	@Test
	public void encryptAndDecrypt() throws Exception {
		final byte[] cipherText = crypt("SM2", SparkCipher.ENCRYPT_MODE, SM2.getSM2BCPublicKey(), MESSAGE);
		// SparkCipher's SM2 output is a DER SEQUENCE of four items: C1's x and y as INTEGERs, then
		// C3 and C2 as OCTET STRINGs, with C3 a 32-byte SM3 value.
		ASN1Sequence sm2Cipher = ASN1Sequence.getInstance(cipherText);
		assertEquals(4, sm2Cipher.size());
		byte[] c3 = ASN1OctetString.getInstance(sm2Cipher.getObjectAt(2)).getOctets();
		byte[] c2 = ASN1OctetString.getInstance(sm2Cipher.getObjectAt(3)).getOctets();
		assertEquals(32, c3.length);
		ECPoint c1 = Fixtures.SM2_DOMAIN.getCurve().createPoint(
				ASN1Integer.getInstance(sm2Cipher.getObjectAt(0)).getValue(),
				ASN1Integer.getInstance(sm2Cipher.getObjectAt(1)).getValue());
		SM2Engine engine = new SM2Engine();
		engine.init(false, new ECPrivateKeyParameters(SM2.getBCECPrivateKey().getD(), Fixtures.SM2_DOMAIN));
		// Rebuilding C1 as an uncompressed point and joining C1, C2 and C3 gives the raw layout
		// that SM2Engine decrypts, which proves the DER form carries the same ciphertext.
		byte[] c1c2c3 = Arrays.concatenate(c1.getEncoded(false), c2, c3);
		assertArrayEquals(MESSAGE, engine.processBlock(c1c2c3, 0, c1c2c3.length));
		assertArrayEquals(MESSAGE, crypt("SM2", SparkCipher.DECRYPT_MODE, SM2.getBCECPrivateKey(), cipherText));
		// Decrypting with the CA's private key instead of the user's must throw CipherException or
		// give other bytes.
		Fixtures.assertRefused(CipherException.class, MESSAGE,
				() -> crypt("SM2", SparkCipher.DECRYPT_MODE, Fixtures.SM2_CA_KEY.getBCECPrivateKey(), cipherText));

		final String rsa = SparkCipher.RSA_PKCS1PADDING;
		final byte[] rsaCipherText = crypt(rsa, SparkCipher.ENCRYPT_MODE, Fixtures.RSA_KEY.getPublic(), MESSAGE);
		assertArrayEquals(MESSAGE, crypt(rsa, SparkCipher.DECRYPT_MODE, Fixtures.RSA_KEY.getPrivate(), rsaCipherText));
		Fixtures.assertRefused(CipherException.class, MESSAGE,
				() -> crypt(rsa, SparkCipher.DECRYPT_MODE, Fixtures.RSA_CA_KEY.getPrivate(), rsaCipherText));
	}

	private static byte[] crypt(String transformation, int mode, Key key, byte[] input) throws Exception {
		// A new SparkCipher is made per call, so no state carries from one operation to the next.
		// All input goes in through update, and doFinal takes none.
		SparkCipher cipher = new SparkCipher(transformation);
		cipher.init(mode, key);
		cipher.update(input);
		return cipher.doFinal();
	}
}
