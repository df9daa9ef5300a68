/*
 * getInstance picks one of two paths: "SM2" gives a null JCA cipher and uses spongycastle's
 * SM2Engine, and any other name is passed to Cipher.getInstance. init must come first. It clears
 * the input buffer and records the direction; on the SM2 path it builds the engine on the shared
 * SM2 domain, with the public key for encryption or the private key for decryption. update only
 * buffers. doFinal processes the whole buffer in one step and clears it. On the SM2 path it
 * converts between the engine's C1||C2||C3 bytes and the DER SM2Cipher structure. Any failure in
 * doFinal becomes a CipherException.
 */
package cn.com.ixvolio.jcee.common.impl;

import cn.com.ixvolio.jcee.common.impl.key.ECDomainParametersHelper;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.crypto.engines.SM2Engine;
import org.spongycastle.crypto.params.ECDomainParameters;
import org.spongycastle.crypto.params.ECPrivateKeyParameters;
import org.spongycastle.crypto.params.ECPublicKeyParameters;
import org.spongycastle.crypto.params.ParametersWithRandom;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.math.ec.ECPoint;
import org.spongycastle.util.Arrays;
import org.spongycastle.util.BigIntegers;

/**
 * 非对称加密与解密。"SM2"为SM2公钥加密, 密文为GM/T 0009的SM2Cipher结构
 * SEQUENCE{XCoordinate, YCoordinate, HASH, CipherText}的DER编码; 其他变换名称交由JCA的Cipher处理。
 * 模式1为加密, 2为解密。
 */
public class SparkCipher {

	static {
		// "RSA/None/PKCS1Padding"等变换名称由spongycastle提供
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * Any opmode other than 1 counts as decryption on the SM2 path; the JCA path passes opmode
	 * through unchanged.
	 */
	private static final int ENCRYPT_MODE = 1;

	/**
	 * Length in bytes of the SM3 hash C3 at the end of the engine's output.
	 */
	private static final int HASH_LENGTH = 32;

	private final Cipher cipher;

	/**
	 * Both paths buffer all input here and handle it in one doFinal call.
	 */
	private final ByteArrayOutputStream input = new ByteArrayOutputStream();

	/**
	 * Stays null on the JCA path; replaced by a new engine on each SM2 init.
	 */
	private SM2Engine sm2Engine;

	private boolean encryption;

	private SparkCipher(Cipher cipher) {
		this.cipher = cipher;
	}

	public static SparkCipher getInstance(String transformation) throws NoSuchAlgorithmException,
			NoSuchPaddingException {
		if ("SM2".equalsIgnoreCase(transformation)) {
			return new SparkCipher(null);
		}
		return new SparkCipher(Cipher.getInstance(transformation));
	}

	/**
	 * @param opmode
	 *            1: 加密, 2: 解密
	 * @param key
	 *            SM2加密用公钥、解密用私钥; 其他算法为该算法的密钥
	 */
	public void init(int opmode, Key key) throws InvalidKeyException {
		// Clearing the buffer drops data left over from an unfinished earlier operation.
		input.reset();
		encryption = opmode == ENCRYPT_MODE;
		if (cipher != null) {
			cipher.init(opmode, key);
			return;
		}
		ECDomainParameters domain = ECDomainParametersHelper.getECDomainParameters();
		sm2Engine = new SM2Engine();
		if (encryption) {
			// getQ checks that the key is a point on the SM2 curve. The SecureRandom supplies the
			// per-encryption random value the engine needs.
			sm2Engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(SparkSignature.getQ(key), domain),
					new SecureRandom()));
		} else {
			sm2Engine.init(false, new ECPrivateKeyParameters(SparkSignature.getD(key), domain));
		}
	}

	public void update(byte[] data) throws IllegalBlockSizeException {
		input.write(data, 0, data.length);
	}

	public byte[] doFinal() throws CipherException {
		byte[] data = input.toByteArray();
		// The buffer is cleared before processing, so it is empty for the next call even if this
		// one fails.
		input.reset();
		try {
			if (cipher != null) {
				return cipher.doFinal(data);
			}
			if (encryption) {
				return toSM2Cipher(sm2Engine.processBlock(data, 0, data.length));
			}
			// Decryption rebuilds the engine's C1||C2||C3 order from the DER fields first.
			byte[] c1c2c3 = fromSM2Cipher(data);
			return sm2Engine.processBlock(c1c2c3, 0, c1c2c3.length);
		} catch (Exception ex) {
			// An SM2 call without a prior init fails inside the try and is also reported here.
			throw new CipherException((encryption ? "加密失败" : "解密失败") + ", cause: " + ex.getMessage(), ex);
		}
	}

	/**
	 * C1||C2||C3 转换为SM2Cipher结构。
	 */
	private static byte[] toSM2Cipher(byte[] c1c2c3) throws Exception {
		// C1 is an uncompressed point: one prefix byte, then X and Y. For a 256-bit field that is
		// 1 + 2*32 = 65 bytes.
		int c1Length = 1 + 2 * fieldLength();
		ECPoint c1 = ECDomainParametersHelper.getECDomainParameters().getCurve()
				.decodePoint(Arrays.copyOfRange(c1c2c3, 0, c1Length)).normalize();
		// For a 100-byte plaintext the engine output is 65 + 100 + 32 = 197 bytes, and C2 is bytes
		// 65 to 164.
		byte[] c2 = Arrays.copyOfRange(c1c2c3, c1Length, c1c2c3.length - HASH_LENGTH);
		byte[] c3 = Arrays.copyOfRange(c1c2c3, c1c2c3.length - HASH_LENGTH, c1c2c3.length);
		// The DER order is X, Y, HASH, CipherText, so C3 comes before C2, unlike the engine's byte
		// order.
		return new DERSequence(new ASN1Encodable[] { new ASN1Integer(c1.getAffineXCoord().toBigInteger()),
				new ASN1Integer(c1.getAffineYCoord().toBigInteger()), new DEROctetString(c3),
				new DEROctetString(c2) }).getEncoded();
	}

	/**
	 * SM2Cipher结构转换为C1||C2||C3。
	 */
	private static byte[] fromSM2Cipher(byte[] sm2Cipher) {
		ASN1Sequence sequence = ASN1Sequence.getInstance(sm2Cipher);
		BigInteger x = ASN1Integer.getInstance(sequence.getObjectAt(0)).getValue();
		BigInteger y = ASN1Integer.getInstance(sequence.getObjectAt(1)).getValue();
		byte[] c3 = ASN1OctetString.getInstance(sequence.getObjectAt(2)).getOctets();
		byte[] c2 = ASN1OctetString.getInstance(sequence.getObjectAt(3)).getOctets();
		// ASN1Integer drops leading zeros, so X and Y are padded back to field length, behind the
		// 0x04 uncompressed-point prefix.
		byte[] c1 = Arrays.concatenate(new byte[] { 0x04 }, BigIntegers.asUnsignedByteArray(fieldLength(), x),
				BigIntegers.asUnsignedByteArray(fieldLength(), y));
		return Arrays.concatenate(c1, c2, c3);
	}

	private static int fieldLength() {
		// Converts the field size in bits to bytes, rounding up: (256 + 7) / 8 = 32.
		return (ECDomainParametersHelper.getECDomainParameters().getCurve().getFieldSize() + 7) / 8;
	}
}
