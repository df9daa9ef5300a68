package cn.com.ixvolio.jcee.common.sdk;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;

import org.spongycastle.math.ec.ECPoint;

public class SparkMessageDigest {

	private static cn.com.ixvolio.jcee.common.impl.SparkMessageDigest sparkMessageDigest;
	private static SparkMessageDigest instance = null;
	private static String algoIdentifier;

	private SparkMessageDigest() throws NoSuchAlgorithmException {
		sparkMessageDigest = cn.com.ixvolio.jcee.common.impl.SparkMessageDigest.getInstance(algoIdentifier);
	}

	public static SparkMessageDigest getInstance(String AlgoIdentifier) throws NoSuchAlgorithmException {
		if (AlgoIdentifier == null) {
			throw new NullPointerException();
		}
		algoIdentifier = AlgoIdentifier;
		instance = new SparkMessageDigest();
		return instance;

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

	public String toString() {
		return sparkMessageDigest.toString();
	}

}
