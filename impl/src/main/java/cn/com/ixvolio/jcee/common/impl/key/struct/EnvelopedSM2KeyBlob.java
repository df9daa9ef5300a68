/*
 * Parses an SM2 enveloped key blob into one immutable value, from either its DER sequence or its
 * little-endian binary layout. Both paths end in the same private constructor. The binary path
 * rebuilds the cipher blob as a DER SEQUENCE {x, y, hash, cipher}, so getWrappedKey returns the
 * same SM2Cipher shape whichever encoding came in. Field lengths are checked by read, which
 * EnvelopedRSAKeyBlob also uses for its binary form.
 */
package cn.com.ixvolio.jcee.common.impl.key.struct;

import cn.com.ixvolio.jcee.common.impl.key.ECDomainParametersHelper;
import cn.com.ixvolio.jcee.common.impl.key.SM2BCPublicKey;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1Object;
import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DERBitString;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.util.Arrays;

/**
 * SM2数字信封保护的密钥对: 私钥以对称密钥加密, 对称密钥以SM2公钥加密。对称算法1025为SGD_SM4_ECB
 * (PKCS#7填充), 私钥为私钥值d(32字节, 或在64字节中右对齐)。
 * <p>
 * DER编码:
 * 
 * <pre>
 * EnvelopedSM2KeyBlob ::= SEQUENCE {
 *     version             INTEGER,
 *     symmAlgID           INTEGER,        -- 1025
 *     bits                INTEGER,        -- 256
 *     encryptedPrivateKey OCTET STRING,   -- 对称算法加密的私钥
 *     publicKey           BIT STRING,     -- 公钥 04||X||Y
 *     wrappedKey          SM2Cipher }     -- SM2加密的对称密钥, SEQUENCE{x, y, hash, cipherText}
 * </pre>
 * 
 * 二进制编码(GM/T 0016的ENVELOPEDKEYBLOB; ULONG为4字节小端整数, 256位坐标在64字节字段中右对齐):
 * 
 * <pre>
 * ULONG Version; ULONG ulSymmAlgID; ULONG ulBits; BYTE cbEncryptedPriKey[64];
 * ECCPUBLICKEYBLOB { ULONG BitLen; BYTE X[64]; BYTE Y[64]; }
 * ECCCIPHERBLOB { BYTE X[64]; BYTE Y[64]; BYTE HASH[32]; ULONG CipherLen; BYTE Cipher[CipherLen]; }
 * </pre>
 * 
 * cbEncryptedPriKey中的密文右对齐, 其前的全零分组为字段的补位。
 */
public class EnvelopedSM2KeyBlob {

	/**
	 * Width of each fixed binary field: the encrypted private key and every X or Y coordinate take
	 * 64 bytes, with 256-bit values right-aligned.
	 */
	private static final int FIELD_LENGTH = 64;

	private static final int HASH_LENGTH = 32;

	/**
	 * SM4 block length; leading padding is stripped only in whole blocks of this size.
	 */
	private static final int BLOCK_SIZE = 16;

	private final int symmAlgID;

	private final byte[] encryptedPrivateKey;

	private final SM2BCPublicKey ecPublicKey;

	/**
	 * Kept as an ASN1Sequence so that both encodings expose the wrapped key the same way.
	 */
	private final ASN1Sequence wrappedKey;

	private EnvelopedSM2KeyBlob(int symmAlgID, byte[] encryptedPrivateKey, SM2BCPublicKey ecPublicKey,
			ASN1Sequence wrappedKey) {
		this.symmAlgID = symmAlgID;
		this.encryptedPrivateKey = encryptedPrivateKey;
		this.ecPublicKey = ecPublicKey;
		this.wrappedKey = wrappedKey;
	}

	/**
	 * @param o
	 *            DER编码解析出的ASN1Sequence, 或二进制编码的byte[]
	 * @throws InvalidKeyException
	 *             公钥不是SM2曲线上的点
	 */
	public static EnvelopedSM2KeyBlob getInstance(Object o) throws InvalidKeyException {
		if (o instanceof byte[]) {
			return fromBinary((byte[]) o);
		}
		ASN1Sequence sequence = ASN1Sequence.getInstance(o);
		// Elements 0 (version) and 2 (bits) are skipped; symmAlgID, encryptedPrivateKey, publicKey
		// and wrappedKey are read from indexes 1, 3, 4 and 5.
		return new EnvelopedSM2KeyBlob(ASN1Integer.getInstance(sequence.getObjectAt(1)).getValue().intValue(),
				ASN1OctetString.getInstance(sequence.getObjectAt(3)).getOctets(), new SM2BCPublicKey(DERBitString
						.getInstance(sequence.getObjectAt(4)).getBytes()), ASN1Sequence.getInstance(sequence
						.getObjectAt(5)));
	}

	private static EnvelopedSM2KeyBlob fromBinary(byte[] blob) throws InvalidKeyException {
		ByteBuffer buffer = ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN);
		buffer.getInt(); // Version
		int symmAlgID = buffer.getInt();
		buffer.getInt(); // ulBits
		byte[] encryptedPrivateKey = read(buffer, FIELD_LENGTH);
		int zeros = 0;
		while (zeros < encryptedPrivateKey.length && encryptedPrivateKey[zeros] == 0) {
			zeros++;
		}
		// Rounds the cut down to a block boundary, so zero bytes that belong to the ciphertext
		// survive. With zeros = 33, the cut is 33 - 33 % 16 = 32 and bytes 32..63 are kept. An
		// all-zero field gives zeros = 64 and an empty array.
		encryptedPrivateKey = Arrays.copyOfRange(encryptedPrivateKey, zeros - zeros % BLOCK_SIZE,
				encryptedPrivateKey.length);
		buffer.getInt(); // BitLen
		// The unsigned conversion drops the right-alignment padding, so a 64-byte field holding a
		// 32-byte coordinate yields the 256-bit value.
		BigInteger x = new BigInteger(1, read(buffer, FIELD_LENGTH));
		BigInteger y = new BigInteger(1, read(buffer, FIELD_LENGTH));
		SM2BCPublicKey publicKey;
		try {
			// validatePoint rejects coordinates that are not on the SM2 curve with
			// IllegalArgumentException, which is rethrown as the declared InvalidKeyException.
			publicKey = new SM2BCPublicKey(ECDomainParametersHelper.getECDomainParameters().getCurve()
					.validatePoint(x, y));
		} catch (IllegalArgumentException ex) {
			throw new InvalidKeyException("invalid sm2 public key, cause: " + ex.getMessage());
		}
		ASN1Integer cipherX = new ASN1Integer(new BigInteger(1, read(buffer, FIELD_LENGTH)));
		ASN1Integer cipherY = new ASN1Integer(new BigInteger(1, read(buffer, FIELD_LENGTH)));
		DEROctetString hash = new DEROctetString(read(buffer, HASH_LENGTH));
		// CipherLen is read just before the cipher bytes; a negative or overlong value makes read
		// throw.
		DEROctetString cipher = new DEROctetString(read(buffer, buffer.getInt()));
		return new EnvelopedSM2KeyBlob(symmAlgID, encryptedPrivateKey, publicKey, new DERSequence(
				new ASN1Encodable[] { cipherX, cipherY, hash, cipher }));
	}

	/**
	 * 读取二进制编码中长度为length的字段
	 */
	static byte[] read(ByteBuffer buffer, int length) {
		// Rejects negative lengths and lengths beyond what remains, so a corrupt length prefix
		// fails here before any array is allocated. A buffer too short for a plain getInt still
		// throws BufferUnderflowException.
		if (length < 0 || length > buffer.remaining()) {
			throw new IllegalArgumentException("invalid enveloped key blob length: " + length);
		}
		byte[] data = new byte[length];
		buffer.get(data);
		return data;
	}

	/**
	 * @return SM2加密的对称密钥, 其DER编码为SM2Cipher结构
	 */
	public ASN1Object getWrappedKey() {
		return wrappedKey;
	}

	public byte[] getEncryptedPrivateKey() {
		return encryptedPrivateKey;
	}

	public int getSymmAlgID() {
		return symmAlgID;
	}

	public SM2BCPublicKey getECPublicKey() {
		return ecPublicKey;
	}
}
