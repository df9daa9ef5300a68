/*
 * Forwards signing and verification to an impl-package SparkSignature looked up by name in
 * getInstance, which is the only way to create one. The initVerify overloads, initSign,
 * initUserID, update, verify and both sign overloads delegate unchanged, so state and call order
 * live in the impl object.
 */
package cn.com.ixvolio.jcee.common.sdk;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;

import org.spongycastle.jce.interfaces.ECPublicKey;

public class SparkSignature {
	private cn.com.ixvolio.jcee.common.impl.SparkSignature sparkSignature;

	private SparkSignature(String signIdentifier) throws NoSuchAlgorithmException {
		sparkSignature = cn.com.ixvolio.jcee.common.impl.SparkSignature.getInstance(signIdentifier);

	}

	/**
	 * Nothing in this class calls it. Being private, it only blocks no-argument construction from
	 * outside, and any instance it made would have a null delegate.
	 */
	private SparkSignature() {

	}

	public static SparkSignature getInstance(String signIdentifier) throws NoSuchAlgorithmException {
		return new SparkSignature(signIdentifier);
	}

	public void update(byte[] vastData) throws SignatureException {
		sparkSignature.update(vastData);
	}

	public void initUserID(String userID) {
		sparkSignature.initUserID(userID);

	}

	public void initVerify(Certificate publicKey) throws InvalidKeyException {
		sparkSignature.initVerify(publicKey);
	}

	public void initVerify(PublicKey publicKey) throws InvalidKeyException {
		sparkSignature.initVerify(publicKey);
	}

	public boolean verify(byte[] sign) throws SignatureException, InvalidKeyException {
		return sparkSignature.verify(sign);
	}

	public void initSign(PrivateKey privateKey) throws InvalidKeyException {
		sparkSignature.initSign(privateKey);
	}

	public byte[] sign() throws SignatureException {
		return sparkSignature.sign();
	}

	/**
	 * This variant also hands an EC public key to the impl sign call.
	 */
	public byte[] sign(ECPublicKey pubKey) throws SignatureException {
		return sparkSignature.sign(pubKey);
	}

	public final String getAlgorithm() {
		return sparkSignature.getAlgorithm();
	}

}
