/*
 * Adapts SparkSignature for SM3withSM2 by collecting all input in a local buffer and handing it
 * over in one update when sign or verify runs. initVerify clears the buffer. sign and verify clear
 * it after they pass the data on, so each operation sees only the bytes written since then. For
 * signing, the raw private value d is turned into a key on each call.
 */
package cn.com.ixvolio.jcee.common.impl.ecc;

import cn.com.ixvolio.jcee.common.impl.SparkSignature;
import cn.com.ixvolio.jcee.common.impl.utils.PrivateKeyBuilder;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.Certificate;

import org.spongycastle.jce.interfaces.ECPublicKey;

/**
 * SM3WithSM2签名与验证。待签名或待验证的数据由update传入; 签名时给出私钥值d和签名者公钥(用于计算Z值)。
 */
public class SM2Signature {

	private final SparkSignature signature;

	/**
	 * Holds the input until sign or verify, so update never reaches the underlying signature
	 * directly.
	 */
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();

	public SM2Signature() {
		try {
			signature = SparkSignature.getInstance("ECDSASM2withSM3");
		} catch (NoSuchAlgorithmException ex) {
			// Algorithm lookup failure is turned into an unchecked exception, so the constructor
			// declares no checked exceptions.
			throw new IllegalStateException(ex);
		}
	}

	public String getAlgorithm() {
		return signature.getAlgorithm();
	}

	public void update(byte[] input) throws SignatureException {
		data.write(input, 0, input.length);
	}

	public void initVerify(ECPublicKey pubKey) throws InvalidKeyException {
		// The buffer is cleared after init, so any data written before initVerify is discarded.
		signature.initVerify(pubKey);
		data.reset();
	}

	public void initVerify(Certificate cert) throws InvalidKeyException {
		signature.initVerify(cert);
		data.reset();
	}

	public void initUserID(String userID) {
		signature.initUserID(userID);
	}

	public boolean verify(byte[] sign) throws SignatureException, InvalidKeyException {
		// The buffered bytes are passed on in one call, and the buffer is cleared before the
		// result is known, so a failed verify also leaves it empty.
		signature.update(data.toByteArray());
		data.reset();
		return signature.verify(sign);
	}

	/**
	 * @param privateKey
	 *            私钥值d(无符号大端整数)
	 * @param pubKey
	 *            签名者公钥
	 * @return DER编码的签名值
	 */
	public byte[] sign(byte[] privateKey, ECPublicKey pubKey) throws SignatureException {
		try {
			// There is no separate initSign. Data written before sign is kept, because the buffer
			// is cleared only after it is passed on.
			signature.initSign(PrivateKeyBuilder.buildBCECPrivateKey(privateKey));
		} catch (InvalidKeyException ex) {
			// If key building fails, the buffered data stays in place for a later call.
			throw new SignatureException("invalid sm2 private key", ex);
		}
		signature.update(data.toByteArray());
		data.reset();
		// The public key is passed on with the signing call, as the class comment says, for the Z
		// value.
		return signature.sign(pubKey);
	}
}
