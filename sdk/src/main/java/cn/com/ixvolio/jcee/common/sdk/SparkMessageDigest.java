/*
 * Wraps an impl-package digest chosen by algorithm name and keeps the name for
 * getAlgorithmIdentifier. Setup through initPublicKey or initUserID, update, digest and reset all
 * pass straight to the impl object, so any order rules are those of that object.
 */
package cn.com.ixvolio.jcee.common.sdk;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;

import org.spongycastle.math.ec.ECPoint;

public class SparkMessageDigest {

	private cn.com.ixvolio.jcee.common.impl.SparkMessageDigest sparkMessageDigest;
	private String algoIdentifier;

	private SparkMessageDigest(String algoIdentifier) throws NoSuchAlgorithmException {
		this.algoIdentifier = algoIdentifier;
		sparkMessageDigest = cn.com.ixvolio.jcee.common.impl.SparkMessageDigest.getInstance(algoIdentifier);
	}

	public static SparkMessageDigest getInstance(String algoIdentifier) throws NoSuchAlgorithmException {
		// A null name is rejected here with NullPointerException, before the private constructor
		// runs the impl lookup.
		if (algoIdentifier == null) {
			throw new NullPointerException();
		}
		return new SparkMessageDigest(algoIdentifier);

	}

	public void initPublicKey(ECPoint publicKey) throws InvalidAlgorithmParameterException{
		sparkMessageDigest.initPublicKey(publicKey);

	}

	public void initUserID(ECPoint publicKey, byte[] userID) throws InvalidAlgorithmParameterException {
		sparkMessageDigest.initUserID(publicKey, userID);

	}

	public void update(byte[] input) {
		sparkMessageDigest.update(input);
	}

	public byte[] digest() {
		return sparkMessageDigest.digest();

	}

	public byte[] digest(byte[] input) {
		return sparkMessageDigest.digest(input);
	}

	public void reset() {
		sparkMessageDigest.reset();
	}

	public String getAlgorithmIdentifier() {
		return algoIdentifier;
	}

	/**
	 * The text comes from the impl object, not from the stored algorithm name.
	 */
	public String toString() {
		return sparkMessageDigest.toString();
	}

}
