/*
 * Checks that SM2EnvelopedKey parses a four-field SEQUENCE laid out as envelopedKey builds it and
 * re-encodes it byte for byte. An algorithm identifier other than the one it accepts for
 * protecting the key must make the constructor throw NoSuchAlgorithmException. It also checks how
 * SparkAlgorithmIdentifier maps names and OIDs.
 */
package cn.com.ixvolio.jcee.common.sdk.asn1.ec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import cn.com.ixvolio.jcee.common.sdk.Fixtures;
import cn.com.ixvolio.jcee.common.sdk.SparkCipher;
import cn.com.ixvolio.jcee.common.sdk.identifier.SparkAlgorithmIdentifier;

import java.security.NoSuchAlgorithmException;

import org.junit.Test;
import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.DERBitString;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;

public class SM2EnvelopedKeyTest {

	@Test
	public void parsesAndReencodesGmt0010Structure() throws Exception {
		byte[] sm4 = envelopedKey("1.2.156.10197.1.104");
		// Parsing and then re-encoding must give identical bytes, so no field may be dropped,
		// reordered or re-tagged.
		assertArrayEquals(sm4, new SM2EnvelopedKey(sm4).toASN1Primitive().getEncoded());
		try {
			new SM2EnvelopedKey(envelopedKey("1.2.156.10197.1.102"));
			fail("only SM4 may protect the key");
		} catch (NoSuchAlgorithmException expected) {
		}
	}

	private static byte[] envelopedKey(String algorithm) throws Exception {
		SparkCipher cipher = new SparkCipher("SM2");
		cipher.init(SparkCipher.ENCRYPT_MODE, Fixtures.SM2_KEY.getSM2BCPublicKey());
		// Sixteen zero bytes are encrypted so that the second field is a real SM2 ciphertext
		// SEQUENCE.
		cipher.update(new byte[16]);
		// The fields in order are the algorithm identifier under test, the SM2 ciphertext parsed
		// back into its ASN.1 form, the SM2 public key as a BIT STRING, and a BIT STRING of 32
		// zero bytes.
		return new DERSequence(new ASN1Encodable[] { new AlgorithmIdentifier(new ASN1ObjectIdentifier(algorithm)),
				ASN1Primitive.fromByteArray(cipher.doFinal()),
				new DERBitString(Fixtures.SM2_KEY.getSM2BCPublicKey().getEncoded()), new DERBitString(new byte[32]) })
				.getEncoded();
	}

	@Test
	public void namesAlgorithms() {
		// Lookup by name must accept lower-case sm3 and reject SM9; the three answers are joined
		// into one string so a single assert shows all of them.
		assertEquals("true true false", SparkAlgorithmIdentifier.hasAlgorithm("SHA1withRSA") + " "
				+ SparkAlgorithmIdentifier.hasAlgorithm("sm3") + " " + SparkAlgorithmIdentifier.hasAlgorithm("SM9"));
		assertEquals("ECDSASM2withSM3", SparkAlgorithmIdentifier.getAlgorithmName("1.2.156.10197.1.501"));
		assertEquals("SHA256withRSA", SparkAlgorithmIdentifier.getAlgorithmName("1.2.840.113549.1.1.11"));
		// An OID the class does not know gives null, not an exception.
		assertNull(SparkAlgorithmIdentifier.getAlgorithmName("1.2.3.4"));
	}
}
