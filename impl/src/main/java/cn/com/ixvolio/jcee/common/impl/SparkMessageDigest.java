/*
 * Wraps either spongycastle's SM3 digest or a JCA MessageDigest. After initPublicKey or
 * initUserID, z holds an SM2 Z value. reset feeds z into the digest, and digest() resets after
 * each result, so every later hash is over Z||data. Calling initUserID discards any input not yet
 * digested. Until then z is null and hashes cover only the data.
 */
package cn.com.ixvolio.jcee.common.impl;

import cn.com.ixvolio.jcee.common.impl.key.ECDomainParametersHelper;

import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.spongycastle.jcajce.provider.digest.SM3;
import org.spongycastle.math.ec.ECPoint;

/**
 * 杂凑计算。"SM3"由spongycastle计算, 其他算法名称交由JCA处理。调用initPublicKey或initUserID后,
 * 每次杂凑计算的数据前都加上由公钥和用户标识计算的SM2 Z值。
 */
public class SparkMessageDigest {

	private final MessageDigest messageDigest;

	/**
	 * Once set, z stays for every later digest until initUserID is called again.
	 */
	private byte[] z;

	private SparkMessageDigest(MessageDigest messageDigest) {
		this.messageDigest = messageDigest;
	}

	public static SparkMessageDigest getInstance(String algorithm) throws NoSuchAlgorithmException {
		if ("SM3".equalsIgnoreCase(algorithm)) {
			return new SparkMessageDigest(new SM3.Digest());
		}
		return new SparkMessageDigest(MessageDigest.getInstance(algorithm));
	}

	/**
	 * 以公钥和缺省用户标识"1234567812345678"计算Z值。
	 */
	public void initPublicKey(ECPoint publicKey) throws InvalidAlgorithmParameterException {
		initUserID(publicKey, SparkSignature.DEFAULT_USER_ID);
	}

	public void initUserID(ECPoint publicKey, byte[] userID) throws InvalidAlgorithmParameterException {
		try {
			// importPoint moves the key onto the shared SM2 curve; an unusable point raises
			// IllegalArgumentException, which is rethrown as a checked exception.
			z = SparkSignature.getZ(
					ECDomainParametersHelper.getECDomainParameters().getCurve().importPoint(publicKey), userID);
		} catch (IllegalArgumentException ex) {
			throw new InvalidAlgorithmParameterException("invalid sm2 public key, cause: " + ex.getMessage());
		}
		reset();
	}

	public void update(byte[] input) {
		messageDigest.update(input);
	}

	public byte[] digest() {
		// MessageDigest.digest already resets; calling reset again feeds z back in for the next
		// message.
		byte[] digest = messageDigest.digest();
		reset();
		return digest;
	}

	public byte[] digest(byte[] input) {
		update(input);
		return digest();
	}

	public void reset() {
		messageDigest.reset();
		// Z goes in right after every reset, so it always comes before the data.
		if (z != null) {
			messageDigest.update(z);
		}
	}
}
