/*
 * Seals and opens CMS enveloped data for one recipient. Sealing picks the key-transport path from
 * the type of the recipient certificate's public key. An SM2BCPublicKey, as returned by
 * SM2X509Certificate, gets an SM2 key wrapper; any other key goes through the library's RSA
 * recipient generator. Opening reverses this by overriding secret-key extraction: SM2-wrapped keys
 * are decrypted with SparkCipher, and all others fall back to the library. The SM2 path returns an
 * AES key because envelopeSeal always encrypts content with AES-128-CBC.
 */
package cn.com.ixvolio.jcee.common.impl.pkcs7;

import cn.com.ixvolio.jcee.common.impl.SparkCipher;
import cn.com.ixvolio.jcee.common.impl.key.SM2BCPublicKey;

import java.io.IOException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.asn1.cms.IssuerAndSerialNumber;
import org.spongycastle.asn1.gm.GMObjectIdentifiers;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.cms.CMSAlgorithm;
import org.spongycastle.cms.CMSEnvelopedData;
import org.spongycastle.cms.CMSEnvelopedDataGenerator;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.KeyTransRecipientInfoGenerator;
import org.spongycastle.cms.RecipientInformation;
import org.spongycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.spongycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.spongycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.spongycastle.operator.AsymmetricKeyWrapper;
import org.spongycastle.operator.GenericKey;
import org.spongycastle.operator.OperatorException;

/**
 * PKCS#7数字信封(CMS EnvelopedData)。内容以AES-128-CBC加密; 内容加密密钥以接收者证书的公钥加密:
 * RSA证书为PKCS#1 v1.5, SM2证书为SM2公钥加密(密钥加密算法OID 1.2.156.10197.1.301.3)。
 */
public class EnvelopedDataGenerator {

	/**
	 * Shared by both methods. Sealing writes its OID as the key encryption algorithm, and opening
	 * compares against it to choose the SM2 path.
	 */
	private static final AlgorithmIdentifier SM2_ENCRYPTION = new AlgorithmIdentifier(GMObjectIdentifiers.sm2encrypt);

	public byte[] envelopeSeal(byte[] data, X509Certificate recipient) throws CMSException, IOException,
			CertificateEncodingException {
		CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
		if (recipient.getPublicKey() instanceof SM2BCPublicKey) {
			final SM2BCPublicKey publicKey = (SM2BCPublicKey) recipient.getPublicKey();
			// The recipient is identified by issuer and serial number, taken from the
			// certificate's DER-encoded issuer name.
			IssuerAndSerialNumber issuerAndSerial = new IssuerAndSerialNumber(X500Name.getInstance(recipient
					.getIssuerX500Principal().getEncoded()), recipient.getSerialNumber());
			generator.addRecipientInfoGenerator(new KeyTransRecipientInfoGenerator(issuerAndSerial,
					new AsymmetricKeyWrapper(SM2_ENCRYPTION) {
						// Encrypts the raw content encryption key bytes with the recipient's SM2
						// public key; the result becomes the RecipientInfo's encryptedKey.
						public byte[] generateWrappedKey(GenericKey contentEncryptionKey) throws OperatorException {
							try {
								SparkCipher cipher = SparkCipher.getInstance("SM2");
								cipher.init(1, publicKey);
								// JceGenericKey holds the key's encoding, or the Key when it has none
								Object key = contentEncryptionKey.getRepresentation();
								cipher.update(key instanceof Key ? ((Key) key).getEncoded() : (byte[]) key);
								return cipher.doFinal();
							} catch (Exception ex) {
								throw new OperatorException("failed to wrap key with sm2, cause: " + ex.getMessage(), ex);
							}
						}
					}) {
			});
		} else {
			// Non-SM2 keys leave the choice of key transport algorithm to the library, which takes
			// it from the certificate.
			generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(recipient));
		}
		return generator.generate(new CMSProcessableByteArray(data),
				new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build()).getEncoded();
	}

	/**
	 * @param key
	 *            接收者的RSA私钥或SM2私钥
	 * @return 原文
	 */
	public byte[] envelopeOpen(byte[] envelopedData, final PrivateKey key) throws CMSException, IOException {
		// Only the first RecipientInfo is tried, so the given key must belong to that recipient.
		RecipientInformation recipient = new CMSEnvelopedData(envelopedData)
				.getRecipientInfos().getRecipients().iterator().next();
		return recipient.getContent(new JceKeyTransEnvelopedRecipient(key) {
			protected Key extractSecretKey(AlgorithmIdentifier keyEncryptionAlgorithm,
					AlgorithmIdentifier encryptedKeyAlgorithm, byte[] encryptedEncryptionKey) throws CMSException {
				// Any algorithm other than SM2 encryption, such as RSA, is handed to the library's
				// own extraction.
				if (!SM2_ENCRYPTION.getAlgorithm().equals(keyEncryptionAlgorithm.getAlgorithm())) {
					return super.extractSecretKey(keyEncryptionAlgorithm, encryptedKeyAlgorithm, encryptedEncryptionKey);
				}
				try {
					SparkCipher cipher = SparkCipher.getInstance("SM2");
					cipher.init(2, key);
					cipher.update(encryptedEncryptionKey);
					// The unwrapped bytes are labelled AES to match the AES-128-CBC content
					// encryption used by envelopeSeal.
					return new SecretKeySpec(cipher.doFinal(), "AES");
				} catch (Exception ex) {
					throw new CMSException("failed to unwrap key with sm2, cause: " + ex.getMessage(), ex);
				}
			}
		});
	}
}
