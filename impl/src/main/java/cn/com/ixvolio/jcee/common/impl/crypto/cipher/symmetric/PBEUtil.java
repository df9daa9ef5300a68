/*
 * Encrypts and decrypts byte arrays, Base64 strings and files under a password with
 * PBEWithMD5AndDES. Every public variant ends up in EncryptPBEWithMD5AndDES(byte[], String) or in
 * decrypt. The salt and iteration count are stored inside the output, so decryption needs only the
 * data and the password.
 */
package cn.com.ixvolio.jcee.common.impl.crypto.cipher.symmetric;

import cn.com.ixvolio.jcee.common.impl.CipherException;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.commons.io.FileUtils;
import org.spongycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.spongycastle.asn1.pkcs.PBEParameter;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.util.encoders.Base64;

/**
 * 基于口令的加密(PKCS#5 v1.5 PBEWithMD5AndDES)。密文为ASN.1结构
 * SEQUENCE{AlgorithmIdentifier{pbeWithMD5AndDES-CBC, PBEParameter{salt, iterationCount}}, OCTET STRING 密文}。
 */
public class PBEUtil {

	private static final String ALGORITHM = "PBEWithMD5AndDES";

	/**
	 * Written into every output; decrypt reads the count back from the data rather than from this
	 * constant.
	 */
	private static final int ITERATION_COUNT = 1000;

	/**
	 * One generator is shared by all calls to make the salts.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	public static byte[] EncryptPBEWithMD5AndDES(byte[] plainData, String pswd) throws IOException, CipherException {
		// PKCS#5 v1.5 PBE uses an 8-byte salt, and a new one is drawn on each call, so encrypting
		// the same input twice gives different outputs.
		byte[] salt = new byte[8];
		RANDOM.nextBytes(salt);
		byte[] encrypted;
		try {
			// Any failure here, including a null password reaching toCharArray inside
			// createCipher, is turned into a CipherException.
			encrypted = createCipher(Cipher.ENCRYPT_MODE, pswd, salt, ITERATION_COUNT).doFinal(plainData);
		} catch (Exception ex) {
			throw new CipherException("加密失败, cause: " + ex.getMessage(), ex);
		}
		// EncryptedPrivateKeyInfo is used only as a SEQUENCE{AlgorithmIdentifier, OCTET STRING}
		// container; the plaintext can be any bytes.
		return new EncryptedPrivateKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.pbeWithMD5AndDES_CBC,
				new PBEParameter(salt, ITERATION_COUNT)), encrypted).getEncoded();
	}

	public static String DecryptPBEWithMD5AndDES(String b64EncryptedData, String pswd) throws IOException,
			CipherException {
		// The input is the Base64 of the DER structure, and the result is the Base64 of the
		// plaintext bytes.
		return Base64.toBase64String(decrypt(Base64.decode(b64EncryptedData), pswd));
	}

	public static String EncryptPBEWithMD5AndDES(String b64PlainData, String pswd) throws IOException, CipherException {
		// The input is Base64 plaintext and is decoded first, so this overload's output is the
		// Base64 of the DER structure, not of raw ciphertext.
		return Base64.toBase64String(EncryptPBEWithMD5AndDES(Base64.decode(b64PlainData), pswd));
	}

	public static void DecryptPBEWithMD5AndDES(File source, File dst, String pswd) throws IOException,
			CipherException {
		// The whole file is read into memory, and dst is written only after decryption succeeds.
		FileUtils.writeByteArrayToFile(dst, decrypt(FileUtils.readFileToByteArray(source), pswd));
	}

	public static void EncryptPBEWithMD5AndDES(File source, File dst, String pswd) throws IOException,
			CipherException {
		FileUtils.writeByteArrayToFile(dst, EncryptPBEWithMD5AndDES(FileUtils.readFileToByteArray(source), pswd));
	}

	private static byte[] decrypt(byte[] encryptedData, String pswd) throws IOException, CipherException {
		EncryptedPrivateKeyInfo info;
		PBEParameter parameter;
		try {
			info = EncryptedPrivateKeyInfo.getInstance(encryptedData);
			// Malformed ASN.1, or parameters that are not a PBEParameter, are reported as
			// IOException so callers can tell them from a wrong password or bad padding.
			parameter = PBEParameter.getInstance(info.getEncryptionAlgorithm().getParameters());
		} catch (RuntimeException ex) {
			throw new IOException("ASN.1 解码失败, cause: " + ex.getMessage(), ex);
		}
		try {
			// The salt and iteration count come from the data. The algorithm is always ALGORITHM,
			// whatever OID the data names.
			return createCipher(Cipher.DECRYPT_MODE, pswd, parameter.getSalt(), parameter.getIterationCount().intValue())
					.doFinal(info.getEncryptedData());
		} catch (Exception ex) {
			throw new CipherException("解密失败, cause: " + ex.getMessage(), ex);
		}
	}

	private static Cipher createCipher(int mode, String pswd, byte[] salt, int iterationCount) throws Exception {
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		// The password alone makes the key; the salt and iteration count go in through
		// PBEParameterSpec.
		cipher.init(mode, SecretKeyFactory.getInstance(ALGORITHM).generateSecret(new PBEKeySpec(pswd.toCharArray())),
				new PBEParameterSpec(salt, iterationCount));
		return cipher;
	}
}
