/*
 * Signs with a JCA Signature by buffering every update and handing the whole buffer to the engine
 * only at sign time.
 */
package cn.com.ixvolio.jcee.common.impl.pkcs1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;

/**
 * PKCS#1签名。update传入的数据先缓存, sign()对缓存的数据签名。
 */
public class PKCS1Signature {

	private final Signature signature;

	private final ByteArrayOutputStream data = new ByteArrayOutputStream();

	private PrivateKey privateKey;

	/**
	 * @param algorithm
	 *            JCA签名算法名称, 如SHA1withRSA
	 */
	public PKCS1Signature(String algorithm) throws NoSuchAlgorithmException {
		signature = Signature.getInstance(algorithm);
	}

	/**
	 * Must be called before either sign method; it also discards any data buffered earlier.
	 */
	public void initSign(PrivateKey privateKey) {
		this.privateKey = privateKey;
		data.reset();
	}

	public void update(byte[] input) throws IOException {
		data.write(input);
	}

	/**
	 * The buffer is cleared before signing, so the next message starts empty even if signing
	 * throws.
	 */
	public byte[] sign() throws InvalidKeyException, SignatureException {
		byte[] input = data.toByteArray();
		data.reset();
		return sign(input);
	}

	/**
	 * Signs input directly and bypasses the buffer; the engine is reinitialised with the stored
	 * key on every call.
	 */
	public byte[] sign(byte[] input) throws InvalidKeyException, SignatureException {
		signature.initSign(privateKey);
		signature.update(input);
		return signature.sign();
	}
}
