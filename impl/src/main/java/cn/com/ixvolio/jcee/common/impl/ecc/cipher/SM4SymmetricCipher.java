/*
 * Encrypts or decrypts with SM4 in ECB mode with PKCS#7 padding, collecting all input in memory
 * before producing output. Callers use getInstance, then init, then update as often as needed,
 * then doFinal. The direction and key come from init, and doFinal clears the buffer.
 */
package cn.com.ixvolio.jcee.common.impl.ecc.cipher;

import cn.com.ixvolio.jcee.common.impl.InitializationFailedException;

import java.io.ByteArrayOutputStream;
import java.security.NoSuchAlgorithmException;

import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.engines.SM4Engine;
import org.spongycastle.crypto.paddings.PKCS7Padding;
import org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;

/**
 * SM4对称加密与解密, ECB模式, PKCS#7填充, 密钥为128位。模式0为解密, 其他为加密。
 */
public class SM4SymmetricCipher {

	/**
	 * The bare SM4 engine is wrapped with padding and no chaining mode, so each 16-byte block is
	 * handled on its own, which is ECB.
	 */
	private final PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SM4Engine(), new PKCS7Padding());

	/**
	 * update only appends here; nothing reaches the cipher until doFinal.
	 */
	private final ByteArrayOutputStream input = new ByteArrayOutputStream();

	private SM4SymmetricCipher() {
	}

	/**
	 * @param mode
	 *            分组模式, 只支持"ECB"
	 */
	public static SM4SymmetricCipher getInstance(String mode) throws NoSuchAlgorithmException {
		// The check ignores case, so "ecb" is accepted too.
		if (!"ECB".equalsIgnoreCase(mode)) {
			throw new NoSuchAlgorithmException("unsupported sm4 mode: " + mode);
		}
		return new SM4SymmetricCipher();
	}

	/**
	 * @param mode
	 *            0: 解密, 其他: 加密
	 * @param key
	 *            16字节的SM4密钥
	 * @throws InitializationFailedException
	 *             密钥无效
	 */
	public void init(int mode, byte[] key) throws InitializationFailedException {
		// Clears any input buffered from a previous use before the new key is set.
		input.reset();
		try {
			// Mode 0 decrypts, and any other value encrypts. A key that is not 16 bytes makes the
			// engine's init throw, which is reported as InitializationFailedException.
			cipher.init(mode != 0, new KeyParameter(key));
		} catch (RuntimeException ex) {
			throw new InitializationFailedException("failed to init sm4 cipher, cause: " + ex.getMessage(), ex);
		}
	}

	public void update(byte[] data) {
		input.write(data, 0, data.length);
	}

	/**
	 * @throws InvalidCipherTextException
	 *             解密时密文长度或填充无效
	 */
	public byte[] doFinal() throws InvalidCipherTextException {
		byte[] data = input.toByteArray();
		input.reset();
		// This is an upper bound on the output size. Encrypting 20 bytes gives 32, because padding
		// rounds up to the next whole block; empty input gives 16 bytes of padding.
		byte[] out = new byte[cipher.getOutputSize(data.length)];
		int length = cipher.processBytes(data, 0, data.length, out, 0);
		// When decrypting, doFinal strips the padding, and a wrong length or bad padding throws
		// InvalidCipherTextException.
		length += cipher.doFinal(out, length);
		// Trims the buffer to the real length. For example, decrypting the 32 bytes above yields
		// 20 bytes of output.
		return org.spongycastle.util.Arrays.copyOf(out, length);
	}
}
