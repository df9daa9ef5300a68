/*
 * getInstance picks one of two paths: "ECDSASM2withSM3" uses its own SM2 code, and any other name
 * uses a JCA Signature. On the SM2 path, initSign stores d and initVerify stores q, each clearing
 * the buffer; update only buffers. sign computes Z from the signer's public key and userID, hashes
 * Z||M with SM3 and signs the hash in signHash with d. verify passes q and userID to
 * spongycastle's SM2Signer, which computes the same Z. userID stays set across operations until
 * initUserID replaces it. getD, getQ and getZ are shared with SparkCipher and SparkMessageDigest.
 */
package cn.com.ixvolio.jcee.common.impl;

import cn.com.ixvolio.jcee.common.impl.key.ECDomainParametersHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.crypto.digests.SM3Digest;
import org.spongycastle.crypto.params.ECDomainParameters;
import org.spongycastle.crypto.params.ECPublicKeyParameters;
import org.spongycastle.crypto.params.ParametersWithID;
import org.spongycastle.crypto.signers.SM2Signer;
import org.spongycastle.jce.interfaces.ECPublicKey;
import org.spongycastle.math.ec.ECFieldElement;
import org.spongycastle.math.ec.ECPoint;
import org.spongycastle.util.BigIntegers;

/**
 * 签名与验证。"ECDSASM2withSM3"为SM2曲线上的SM3WithSM2签名: 先以用户标识和签名者公钥计算Z值,
 * 再对Z||原文做SM3杂凑后签名, 签名值为DER编码的SEQUENCE{r, s}; 其他算法名称交由JCA的Signature处理。
 */
public class SparkSignature {

	/**
	 * Names are matched ignoring case; getAlgorithm returns this exact spelling for the SM2 path.
	 */
	private static final String SM2_WITH_SM3 = "ECDSASM2withSM3";

	/** 未调用initUserID时使用的缺省用户标识 */
	static final byte[] DEFAULT_USER_ID = "1234567812345678".getBytes();

	/**
	 * One shared source of the random k used in every SM2 signature.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	private final String algorithm;

	/** 非SM2算法的JCA签名对象, SM2算法时为null */
	private final Signature signature;

	/** SM2算法待签名或待验证的数据 */
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();

	/**
	 * Not reset by initSign or initVerify; it lasts until initUserID is called.
	 */
	private byte[] userID = DEFAULT_USER_ID;

	/**
	 * Set only by initSign; every SM2 signing method needs it.
	 */
	private BigInteger d;

	/**
	 * Set only by initVerify and used only by verify.
	 */
	private ECPoint q;

	private SparkSignature(String algorithm, Signature signature) {
		this.algorithm = algorithm;
		this.signature = signature;
	}

	public static SparkSignature getInstance(String algorithm) throws NoSuchAlgorithmException {
		if (SM2_WITH_SM3.equalsIgnoreCase(algorithm)) {
			return new SparkSignature(SM2_WITH_SM3, null);
		}
		return new SparkSignature(algorithm, Signature.getInstance(algorithm));
	}

	public void initSign(PrivateKey key) throws InvalidKeyException {
		if (signature != null) {
			signature.initSign(key);
			return;
		}
		d = getD(key);
		data.reset();
	}

	public void initVerify(Certificate certificate) throws InvalidKeyException {
		if (signature != null) {
			// The JCA path receives the certificate itself; the SM2 path uses only its public key.
			signature.initVerify(certificate);
		} else {
			initVerify(certificate.getPublicKey());
		}
	}

	public void initVerify(PublicKey key) throws InvalidKeyException {
		if (signature != null) {
			signature.initVerify(key);
			return;
		}
		// getQ rejects keys that are not points on the SM2 curve.
		q = getQ(key);
		data.reset();
	}

	/**
	 * 设置SM2签名的用户标识, 未设置时为"1234567812345678"。
	 */
	public void initUserID(String userID) {
		// getBytes uses the platform's default charset, so only ASCII identifiers are sure to
		// encode the same on every platform.
		this.userID = userID.getBytes();
	}

	public void update(byte[] input) throws SignatureException {
		if (signature != null) {
			signature.update(input);
		} else {
			data.write(input, 0, input.length);
		}
	}

	/**
	 * 签名。SM2算法时以私钥推导的公钥计算Z值。
	 */
	public byte[] sign() throws SignatureException {
		if (signature != null) {
			return signature.sign();
		}
		// The public key is derived as G·d, so Z matches the key the verifier will use.
		return signHash(hash(ECDomainParametersHelper.getECPointG().multiply(d)));
	}

	/**
	 * 签名。SM2算法时以签名者公钥pubKey计算Z值。
	 */
	public byte[] sign(ECPublicKey pubKey) throws SignatureException {
		if (signature != null) {
			return signature.sign();
		}
		// Z comes from pubKey, while r and s still use the d stored by initSign.
		return signHash(hash(pubKey.getQ()));
	}

	/**
	 * SM2签名, update传入的数据已是SM3杂凑值(含Z值), 直接对其签名。
	 */
	public byte[] digestSign() throws SignatureException {
		// The buffered bytes are used directly as e, with no Z or SM3 added. This needs the SM2
		// path and a prior initSign.
		byte[] digest = data.toByteArray();
		data.reset();
		return signHash(digest);
	}

	public boolean verify(byte[] sign) throws SignatureException, InvalidKeyException {
		if (signature != null) {
			return signature.verify(sign);
		}
		// The buffer is taken and cleared before parsing, so a bad signature still leaves the
		// buffer empty.
		byte[] message = data.toByteArray();
		data.reset();
		ASN1Sequence rs;
		try {
			rs = ASN1Sequence.getInstance(sign);
		} catch (IllegalArgumentException ex) {
			throw new SignatureException("invalid sm2 signature encoding", ex);
		}
		SM2Signer signer = new SM2Signer();
		// ParametersWithID makes SM2Signer compute Z from this userID; verification fails unless
		// it matches the one used when signing.
		signer.init(false, new ParametersWithID(
				new ECPublicKeyParameters(q, ECDomainParametersHelper.getECDomainParameters()), userID));
		return signer.verifySignature(message, ASN1Integer.getInstance(rs.getObjectAt(0)).getValue(),
				ASN1Integer.getInstance(rs.getObjectAt(1)).getValue());
	}

	public String getAlgorithm() {
		return algorithm;
	}

	/**
	 * @return SM2私钥的私钥值d
	 */
	static BigInteger getD(Key key) throws InvalidKeyException {
		// spongycastle keys are checked first, then JDK keys through getS; any other key type is
		// rejected.
		if (key instanceof org.spongycastle.jce.interfaces.ECPrivateKey) {
			return ((org.spongycastle.jce.interfaces.ECPrivateKey) key).getD();
		} else if (key instanceof java.security.interfaces.ECPrivateKey) {
			return ((java.security.interfaces.ECPrivateKey) key).getS();
		}
		throw new InvalidKeyException("sm2 private key required");
	}

	/**
	 * @return SM2公钥在SM2曲线上的点
	 */
	static ECPoint getQ(Key key) throws InvalidKeyException {
		ECDomainParameters domain = ECDomainParametersHelper.getECDomainParameters();
		try {
			if (key instanceof ECPublicKey) {
				// ECPublicKey here is spongycastle's interface; JDK keys are checked below with
				// validatePoint, which throws if the point is off the curve.
				return domain.getCurve().importPoint(((ECPublicKey) key).getQ());
			} else if (key instanceof java.security.interfaces.ECPublicKey) {
				java.security.spec.ECPoint w = ((java.security.interfaces.ECPublicKey) key).getW();
				return domain.getCurve().validatePoint(w.getAffineX(), w.getAffineY());
			}
		} catch (IllegalArgumentException ex) {
			throw new InvalidKeyException("invalid sm2 public key, cause: " + ex.getMessage());
		}
		throw new InvalidKeyException("sm2 public key required");
	}

	/**
	 * 计算SM2的Z值: SM3(ENTL||ID||a||b||xG||yG||xA||yA)。
	 */
	static byte[] getZ(ECPoint publicKey, byte[] userID) {
		ECDomainParameters domain = ECDomainParametersHelper.getECDomainParameters();
		ECPoint g = domain.getG().normalize();
		ECPoint pub = publicKey.normalize();
		SM3Digest sm3 = new SM3Digest();
		// ENTL is the ID's length in bits as two big-endian bytes. The 16-byte default ID gives
		// 128 bits, written as 0x00, 0x80. Bits above 16 are dropped.
		int bits = userID.length * 8;
		sm3.update((byte) (bits >> 8));
		sm3.update((byte) bits);
		sm3.update(userID, 0, userID.length);
		// Each element encodes to the field length (32 bytes here) with leading zeros. The points
		// are normalized first so their affine coordinates can be read.
		ECFieldElement[] elements = { domain.getCurve().getA(), domain.getCurve().getB(), g.getAffineXCoord(),
				g.getAffineYCoord(), pub.getAffineXCoord(), pub.getAffineYCoord() };
		for (ECFieldElement element : elements) {
			byte[] encoded = element.getEncoded();
			sm3.update(encoded, 0, encoded.length);
		}
		byte[] z = new byte[sm3.getDigestSize()];
		sm3.doFinal(z, 0);
		return z;
	}

	/**
	 * SM3(Z||M), M为已输入的数据。
	 */
	private byte[] hash(ECPoint publicKey) {
		// Computing the hash consumes the buffer, so a second sign call would sign an empty
		// message.
		byte[] z = getZ(publicKey, userID);
		byte[] message = data.toByteArray();
		data.reset();
		SM3Digest sm3 = new SM3Digest();
		sm3.update(z, 0, z.length);
		sm3.update(message, 0, message.length);
		byte[] e = new byte[sm3.getDigestSize()];
		sm3.doFinal(e, 0);
		return e;
	}

	/**
	 * 对杂凑值e做SM2签名(GB/T 32918.2 6.1 A3-A7)。
	 */
	private byte[] signHash(byte[] hash) throws SignatureException {
		ECDomainParameters domain = ECDomainParametersHelper.getECDomainParameters();
		BigInteger n = domain.getN();
		// Signum 1 makes the hash a non-negative integer whatever its first bit.
		BigInteger e = new BigInteger(1, hash);
		BigInteger k, r, s;
		do {
			// k is drawn from 1 to n-1.
			k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), RANDOM);
			BigInteger x1 = domain.getG().multiply(k).normalize().getAffineXCoord().toBigInteger();
			r = e.add(x1).mod(n);
			// s = ((1 + d)^-1 · (k − r·d)) mod n.
			s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
		} while (r.signum() == 0 || r.add(k).equals(n) || s.signum() == 0);
		try {
			// This is the SEQUENCE{r, s} layout that verify parses.
			return new DERSequence(new ASN1Encodable[] { new ASN1Integer(r), new ASN1Integer(s) }).getEncoded();
		} catch (IOException ex) {
			throw new SignatureException("failed to encode sm2 signature", ex);
		}
	}
}
