/*
 * Encrypts data under a password with PBES2, using PBKDF2 with HMAC-SHA256 to derive a 32-byte AES
 * key and AES-CBC to encrypt. The random salt and IV are stored in an EncryptedPrivateKeyInfo.
 * Decryption reads the salt, iteration count and IV back from it. Both directions derive the key
 * and set up the cipher through createCipher, so the methods stay in step.
 */
package cn.com.ixvolio.jcee.common.impl.key;

import cn.com.ixvolio.jcee.exception.JCEEException;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.DERNull;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.nist.NISTObjectIdentifiers;
import org.spongycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.spongycastle.asn1.pkcs.EncryptionScheme;
import org.spongycastle.asn1.pkcs.KeyDerivationFunc;
import org.spongycastle.asn1.pkcs.PBES2Parameters;
import org.spongycastle.asn1.pkcs.PBKDF2Params;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;

/**
 * PKCS#5 v2.0 PBES2口令加密, 结果为DER编码的EncryptedPrivateKeyInfo。
 * 密钥由PBKDF2(HMAC-SHA256)从口令导出, 以AES-256-CBC加密。
 */
public class PKCS5PBES2 {

	private static final int ITERATION_COUNT = 2048;

	/**
	 * Derived key length in bytes: 32 bytes is a 256-bit AES key, which matches the aes256_CBC OID
	 * written by encrypt.
	 */
	private static final int KEY_LENGTH = 32;

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Written into the PBKDF2 parameters to name HMAC-SHA256; createCipher uses HMAC-SHA256
	 * directly and does not read this.
	 */
	private static final AlgorithmIdentifier PRF = new AlgorithmIdentifier(PKCSObjectIdentifiers.id_hmacWithSHA256,
			DERNull.INSTANCE);

	public byte[] encrypt(byte[] data, char[] password) throws InvalidKeyException, JCEEException {
		byte[] salt = new byte[16];
		// The IV is 16 bytes, one AES block.
		byte[] iv = new byte[16];
		RANDOM.nextBytes(salt);
		RANDOM.nextBytes(iv);
		try {
			byte[] encrypted = createCipher(Cipher.ENCRYPT_MODE, password, salt, ITERATION_COUNT, iv).doFinal(data);
			// The parameters record the salt, count, key length, PRF and IV, so the output
			// describes how it was produced.
			PBES2Parameters parameters = new PBES2Parameters(
					new KeyDerivationFunc(PKCSObjectIdentifiers.id_PBKDF2,
							new PBKDF2Params(salt, ITERATION_COUNT, KEY_LENGTH, PRF)),
					new EncryptionScheme(NISTObjectIdentifiers.id_aes256_CBC, new DEROctetString(iv)));
			return new EncryptedPrivateKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.id_PBES2, parameters),
					encrypted).getEncoded();
		} catch (InvalidKeyException ex) {
			// Passed through unchanged so callers can tell key problems apart from other failures,
			// which become JCEEException.
			throw ex;
		} catch (Exception ex) {
			throw new JCEEException("failed to encrypt with pbes2, cause: " + ex.getMessage(), ex);
		}
	}

	/**
	 * @throws InvalidKeyException
	 *             口令错误
	 * @throws JCEEException
	 *             数据不是本类生成的EncryptedPrivateKeyInfo
	 */
	public byte[] decrypt(byte[] encryptedPrivateKeyInfo, char[] password) throws InvalidKeyException, JCEEException {
		try {
			EncryptedPrivateKeyInfo info = EncryptedPrivateKeyInfo.getInstance(encryptedPrivateKeyInfo);
			// Only the salt, iteration count and IV are read from the data. The key derivation,
			// key length and cipher are always the ones fixed in createCipher.
			PBES2Parameters parameters = PBES2Parameters.getInstance(info.getEncryptionAlgorithm().getParameters());
			PBKDF2Params kdf = PBKDF2Params.getInstance(parameters.getKeyDerivationFunc().getParameters());
			// The encryption scheme parameters must be an OCTET STRING holding the IV, as encrypt
			// writes them.
			byte[] iv = ASN1OctetString.getInstance(parameters.getEncryptionScheme().getParameters()).getOctets();
			return createCipher(Cipher.DECRYPT_MODE, password, kdf.getSalt(), kdf.getIterationCount().intValue(), iv)
					.doFinal(info.getEncryptedData());
		} catch (BadPaddingException ex) {
			throw new InvalidKeyException("wrong password", ex);
		} catch (InvalidKeyException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new JCEEException("failed to decrypt with pbes2, cause: " + ex.getMessage(), ex);
		}
	}

	private static Cipher createCipher(int mode, char[] password, byte[] salt, int iterationCount, byte[] iv)
			throws GeneralSecurityException {
		// The length is in bits: 32 * 8 = 256.
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
				.generateSecret(new PBEKeySpec(password, salt, iterationCount, KEY_LENGTH * 8)).getEncoded();
		// PKCS5Padding makes the output a whole number of 16-byte blocks.
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher;
	}
}
