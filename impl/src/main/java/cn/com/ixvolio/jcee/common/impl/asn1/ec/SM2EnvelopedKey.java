/*
 * Parses a DER SM2 key-pair protection structure with four fixed positions and can encode it
 * again. The constructor rejects the structure unless its symmetric algorithm OID is the SM4
 * constant or an OID under it. The encrypted symmetric key and both bit strings are kept as ASN.1
 * objects and are not decrypted or decoded further here.
 */
package cn.com.ixvolio.jcee.common.impl.asn1.ec;

import java.security.NoSuchAlgorithmException;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1Object;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DERBitString;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;

/**
 * GM/T 0010 SM2密钥对保护结构:
 * SEQUENCE{symAlgID AlgorithmIdentifier, symEncryptedKey SM2Cipher, sm2PublicKey BIT STRING,
 * sm2EncryptedPrivateKey BIT STRING}。对称算法须为SM4。
 */
public class SM2EnvelopedKey extends ASN1Object {

	/**
	 * This OID is compared both for equality and as the stem of longer OIDs.
	 */
	private static final ASN1ObjectIdentifier SM4 = new ASN1ObjectIdentifier("1.2.156.10197.1.104");

	private final AlgorithmIdentifier symAlgID;

	private final ASN1Sequence symEncryptedKey;

	private final DERBitString sm2PublicKey;

	private final DERBitString sm2EncryptedPrivateKey;

	/**
	 * @param asn1Encoded
	 *            DER编码的SM2EnvelopedKey
	 * @throws NoSuchAlgorithmException
	 *             对称算法不是SM4
	 */
	public SM2EnvelopedKey(byte[] asn1Encoded) throws NoSuchAlgorithmException {
		// Elements are read by position; a sequence with fewer than four elements makes
		// getObjectAt fail.
		ASN1Sequence sequence = ASN1Sequence.getInstance(asn1Encoded);
		symAlgID = AlgorithmIdentifier.getInstance(sequence.getObjectAt(0));
		ASN1ObjectIdentifier algorithm = symAlgID.getAlgorithm();
		// on() matches OIDs below the stem. For example, 1.2.156.10197.1.104.1 passes, and so does
		// the stem itself.
		if (!algorithm.equals(SM4) && !algorithm.on(SM4)) {
			throw new NoSuchAlgorithmException("unsupported symmetric algorithm: " + algorithm.getId());
		}
		// The SM2Cipher is kept as a raw sequence; its fields are not parsed here.
		symEncryptedKey = ASN1Sequence.getInstance(sequence.getObjectAt(1));
		sm2PublicKey = DERBitString.getInstance(sequence.getObjectAt(2));
		sm2EncryptedPrivateKey = DERBitString.getInstance(sequence.getObjectAt(3));
	}

	public ASN1Primitive toASN1Primitive() {
		// Only the four read fields are written, so any elements after the fourth in the input are
		// dropped when the object is encoded again.
		return new DERSequence(new ASN1Encodable[] { symAlgID, symEncryptedKey, sm2PublicKey, sm2EncryptedPrivateKey });
	}
}
