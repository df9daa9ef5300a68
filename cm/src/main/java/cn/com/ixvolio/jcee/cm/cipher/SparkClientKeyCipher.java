/*
 * Encrypts text under a key derived from a client key. initClientKey must be called before
 * encrypt: it hashes the client key with SM3 and keeps the first 16 bytes as the SM4 key in an
 * instance field, which encrypt reads on every call. Each encrypt call draws a fresh random IV, so
 * encrypting the same text twice gives different output.
 */
package cn.com.ixvolio.jcee.cm.cipher;

import java.nio.charset.Charset;
import java.security.SecureRandom;

import org.spongycastle.crypto.digests.SM3Digest;
import org.spongycastle.crypto.engines.SM4Engine;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.paddings.PKCS7Padding;
import org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;
import org.spongycastle.util.Arrays;
import org.spongycastle.util.encoders.Base64;

/**
 * 以客户端密钥加密导出的文本: SM4-CBC, PKCS#7填充, 随机IV; 密钥为客户端密钥SM3杂凑值的前16字节。
 * 结果为Base64(IV||密文), 文本按UTF-8编码。
 */
public class SparkClientKeyCipher {

	/**
	 * Used both as the SM4 key length and as the IV length, since SM4 has a 16-byte block.
	 */
	private static final int KEY_LENGTH = 16;

	/**
	 * One generator shared by every instance for the per-call IVs.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Null until initClientKey succeeds, and encrypt refuses to run while it is null.
	 */
	private byte[] key;

	/**
	 * @param clientKey
	 *            客户端密钥, 不可为空
	 */
	public void initClientKey(byte[] clientKey) throws SparkClientKeyException {
		if (clientKey == null || clientKey.length == 0) {
			throw new SparkClientKeyException("client key is empty", null);
		}
		SM3Digest sm3 = new SM3Digest();
		byte[] hash = new byte[sm3.getDigestSize()];
		sm3.update(clientKey, 0, clientKey.length);
		sm3.doFinal(hash, 0);
		// SM3 gives 32 bytes, and only the first 16 become the key.
		key = Arrays.copyOf(hash, KEY_LENGTH);
	}

	public String encrypt(String plainText) throws SparkClientKeyException {
		// Without this check a missing key would be reported through the generic
		// encryption-failure message below.
		if (key == null) {
			throw new SparkClientKeyException("client key is not initialized", null);
		}
		try {
			byte[] iv = new byte[KEY_LENGTH];
			RANDOM.nextBytes(iv);
			PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new SM4Engine()),
					new PKCS7Padding());
			cipher.init(true, new ParametersWithIV(new KeyParameter(key), iv));
			byte[] data = plainText.getBytes(Charset.forName("UTF-8"));
			// getOutputSize is an upper bound that includes padding: 20 bytes of UTF-8 give 32,
			// and exactly 16 bytes also give 32, because PKCS#7 then adds a whole block.
			byte[] out = new byte[cipher.getOutputSize(data.length)];
			int length = cipher.processBytes(data, 0, data.length, out, 0);
			// doFinal writes the padded last block, and length ends as the true ciphertext size,
			// so the copyOf below drops any unused tail of out.
			length += cipher.doFinal(out, length);
			return Base64.toBase64String(Arrays.concatenate(iv, Arrays.copyOf(out, length)));
		} catch (Exception ex) {
			// Every failure, including a null plainText, surfaces as this checked exception with
			// the cause attached.
			throw new SparkClientKeyException("failed to encrypt with client key, cause: " + ex.getMessage(), ex);
		}
	}
}
