/*
 * Forwards SM2 signing and verification to a fresh impl-package SM2Signature created in the public
 * constructor. Verification takes a key or certificate through initVerify, an optional initUserID,
 * update calls, then verify.
 */
package cn.com.ixvolio.jcee.common.sdk.ecc;

import java.security.InvalidKeyException;
import java.security.SignatureException;
import java.security.cert.Certificate;

import org.spongycastle.jce.interfaces.ECPublicKey;

public class SM2Signature {

	private cn.com.ixvolio.jcee.common.impl.ecc.SM2Signature sm2Signature;

	public SM2Signature() {
		sm2Signature = new cn.com.ixvolio.jcee.common.impl.ecc.SM2Signature();
	}

	public final String getAlgorithm() {
		return sm2Signature.getAlgorithm();
	}

	public void update(byte[] vastData) throws SignatureException {
		sm2Signature.update(vastData);

	}

	public void initVerify(ECPublicKey pubKey) throws InvalidKeyException {
		sm2Signature.initVerify(pubKey);

	}

	public void initVerify(Certificate cert) throws InvalidKeyException {
		sm2Signature.initVerify(cert);
	}

	public void initUserID(String userID) {
		sm2Signature.initUserID(userID);
	}

	public boolean verify(byte[] sign) throws SignatureException, InvalidKeyException {
		return sm2Signature.verify(sign);
	}

	/**
	 * Signing takes the private key as raw bytes plus an EC public key in one call, with no
	 * separate initSign step.
	 */
	public byte[] sign(byte[] privateKey, ECPublicKey pubkey) throws SignatureException {
		return sm2Signature.sign(privateKey, pubkey);
	}
}
