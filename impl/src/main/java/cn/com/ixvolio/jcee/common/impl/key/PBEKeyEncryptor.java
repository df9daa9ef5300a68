/*
 * Encrypts a key's encoding under a password with the PKCS#12 three-key Triple-DES PBE and writes
 * the result as an EncryptedPrivateKeyInfo. Decryption reads the salt and iteration count back
 * from the structure. Both directions build their key factory and cipher through one method, using
 * the same optional provider.
 */
package cn.com.ixvolio.jcee.common.impl.key;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.spongycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.spongycastle.asn1.pkcs.PKCS12PBEParams;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.pkcs.PrivateKeyInfo;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;

/**
 * 以口令加密私钥(PKCS#12 pbeWithSHAAnd3-KeyTripleDES-CBC), 结果为DER编码的EncryptedPrivateKeyInfo。
 * 加密运算使用指定的JCE提供者, 未指定时由JCA选择。
 */
public class PBEKeyEncryptor {

	/**
	 * The OID string is used as the algorithm name, so the provider must have this OID registered
	 * as an alias.
	 */
	private static final String ALGORITHM = PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC.getId();

	private static final int ITERATION_COUNT = 2048;

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Null means the JCA picks the first provider that has the algorithm.
	 */
	private final String provider;

	public PBEKeyEncryptor() {
		this(null);
	}

	public PBEKeyEncryptor(String provider) {
		this.provider = provider;
	}

	public byte[] encryptKey(Key privateKey, char[] password) throws IOException {
		// A new 20-byte salt is drawn on each call and stored in the output, so decryptKey can
		// find it again.
		byte[] salt = new byte[20];
		RANDOM.nextBytes(salt);
		try {
			byte[] encrypted = createCipher(Cipher.ENCRYPT_MODE, password, salt, ITERATION_COUNT).doFinal(
					privateKey.getEncoded());
			// The salt and iteration count are written into PKCS12PBEParams; decryptKey reads the
			// salt back through getIV.
			return new EncryptedPrivateKeyInfo(new AlgorithmIdentifier(
					PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC, new PKCS12PBEParams(salt, ITERATION_COUNT)),
					encrypted).getEncoded();
		} catch (GeneralSecurityException ex) {
			throw new IOException("failed to encrypt private key, cause: " + ex.getMessage(), ex);
		}
	}

	/**
	 * @return PKCS#8编码的私钥
	 * @throws IOException
	 *             口令错误或数据损坏
	 */
	public byte[] decryptKey(byte[] encryptedKey, char[] password) throws IOException {
		// Every failure, including a wrong password, comes out as an IOException with the original
		// as its cause.
		try {
			EncryptedPrivateKeyInfo info = EncryptedPrivateKeyInfo.getInstance(encryptedKey);
			// The algorithm OID in the data is not compared; only its parameters are read.
			PKCS12PBEParams params = PKCS12PBEParams.getInstance(info.getEncryptionAlgorithm().getParameters());
			byte[] encoded = createCipher(Cipher.DECRYPT_MODE, password, params.getIV(),
					params.getIterations().intValue()).doFinal(info.getEncryptedData());
			// Parsing the plaintext as PrivateKeyInfo rejects results that are not a PKCS#8
			// structure, such as garbage from a wrong password that still happened to pass the
			// padding check.
			return PrivateKeyInfo.getInstance(encoded).getEncoded();
		} catch (Exception ex) {
			throw new IOException("failed to decrypt private key, cause: " + ex.getMessage(), ex);
		}
	}

	private Cipher createCipher(int mode, char[] password, byte[] salt, int iterationCount)
			throws GeneralSecurityException {
		// The key factory and the cipher come from the same provider, or both from the JCA when
		// provider is null.
		SecretKeyFactory keyFactory = provider == null ? SecretKeyFactory.getInstance(ALGORITHM)
				: SecretKeyFactory.getInstance(ALGORITHM, provider);
		Cipher cipher = provider == null ? Cipher.getInstance(ALGORITHM) : Cipher.getInstance(ALGORITHM, provider);
		cipher.init(mode, keyFactory.generateSecret(new PBEKeySpec(password)), new PBEParameterSpec(salt,
				iterationCount));
		return cipher;
	}
}
