/*
 * Keeps a JSON file of certificates and PBES2-encrypted private keys, both keyed by an ID derived
 * from the public key, and creates RSA or SM2 PKCS#10 requests whose new key pairs it records in
 * that store. open() loads the file into the static storeEntity and checks digests of its
 * certificate and key maps against the digests save() wrote. save() recomputes both digests and
 * rewrites the whole file. All queries, imports and deletes in between go through the nested
 * QueryAccelerator, which reads and changes that shared storeEntity directly. open() must
 * therefore run before any other call, and changes reach the file only through save(). Exports
 * serialize the chosen keys, with their certificate serial numbers, to JSON and encrypt that text
 * with the client-key cipher.
 */
package cn.com.ixvolio.jcee.cm.impl;

import cn.com.ixvolio.jcee.cm.cipher.SparkClientKeyCipher;
import cn.com.ixvolio.jcee.cm.cipher.SparkClientKeyException;
import cn.com.ixvolio.jcee.cm.exception.InvalidCertificateStoreException;
import cn.com.ixvolio.jcee.cm.exception.InvalidPinException;
import cn.com.ixvolio.jcee.cm.exception.JCEECMException;
import cn.com.ixvolio.jcee.common.impl.asn1.SM2BCPrivateKey;
import cn.com.ixvolio.jcee.common.impl.key.ECDomainParametersHelper;
import cn.com.ixvolio.jcee.common.impl.key.PKCS5PBES2;
import cn.com.ixvolio.jcee.common.impl.key.SM2BCPublicKey;
import cn.com.ixvolio.jcee.common.impl.pkcs10.PKCS10CertificateRequestBuilder;
import cn.com.ixvolio.jcee.common.impl.pkcs10.SignCallBack;
import cn.com.ixvolio.jcee.common.impl.pkcs12.PKIKeyStore;
import cn.com.ixvolio.jcee.common.impl.security.ECKeyPairGenerator;
import cn.com.ixvolio.jcee.common.impl.utils.CertificateConverter;
import cn.com.ixvolio.jcee.common.impl.utils.CertificateExtensionUtil;
import cn.com.ixvolio.jcee.common.impl.utils.CertificateStandardizedUtil;
import cn.com.ixvolio.jcee.exception.JCEEException;
import cn.com.ixvolio.jcee.utils.MessageDigestUtil;
import cn.com.ixvolio.jcee.utils.StringConverter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.spongycastle.asn1.pkcs.CertificationRequest;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.cert.jcajce.JcaX509CertificateHolder;
import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.params.ECPrivateKeyParameters;
import org.spongycastle.crypto.params.ECPublicKeyParameters;
import org.spongycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.spongycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.util.encoders.Base64;

/**
 * One instance exists per store file path, and it is replaced whenever getInstance is called with
 * a different path.
 */
public class CertificateStore implements ICStore {
	public static final String JCEE = "JCEE";
	/**
	 * The instance, the path and the loaded store are static, so every caller shares one store in
	 * memory at a time.
	 */
	private static CertificateStore instance = null;
	private static String storeFilePath = null;
	/**
	 * Stays null until open() runs; every method that reads the maps depends on it.
	 */
	private static CertificateStoreEntity storeEntity = null;
	/**
	 * Belongs to each instance, so a replacement instance starts unopened and its first open()
	 * reloads storeEntity from its own path.
	 */
	private boolean fileOpened;
	/**
	 * Its bytes initialise the export cipher on each export call, so all exports are encrypted
	 * under this same value.
	 */
	private final String clientKey = "CLIENT_KEY_PLACEHOLDER";

	private CertificateStore(String type, String storeFile) {
		// Registers the Spongy Castle provider, which importPrivateKey later asks for by the name
		// "SC"; Security.addProvider returns -1 and adds nothing if that provider is already
		// installed.
		Security.addProvider(new BouncyCastleProvider());
		storeFilePath = storeFile;
	}

	/**
	 * Calls with an unchanged path return the existing instance. A new path builds a fresh
	 * instance, but the static storeEntity still holds the earlier store until open() is called on
	 * the new instance.
	 */
	public static CertificateStore getInstance(String storeFile) {
		// The first call creates the instance while holding the class lock; the inner check stops
		// two racing callers from both constructing one.
		if (CertificateStore.instance == null) {
			synchronized (CertificateStore.class) {
				if (CertificateStore.instance == null) {
					CertificateStore.instance = new CertificateStore(JCEE, storeFile);
				}
			}
		} else {
			if (!CertificateStore.storeFilePath.equals(storeFile)) {
				CertificateStore.instance = new CertificateStore(JCEE, storeFile);
			}
		}
		return CertificateStore.instance;
	}

	@Override
	public void open() throws JCEECMException, InvalidCertificateStoreException {
		// A second open() on the same instance returns at once without rereading the file.
		if (!this.fileOpened) {
			String storeString = readCertificateStore(storeFilePath);
			// This uses the same Gson settings as save(), so the maps serialize to the same text
			// and the digests can match.
			Gson gson = new GsonBuilder().disableHtmlEscaping().create();
			storeEntity = gson.fromJson(storeString, CertificateStoreEntity.class);
			// A missing file has just been created empty by readCertificateStore, and Gson returns
			// null for empty input, so a first open starts with an empty store.
			if (storeEntity == null) {
				storeEntity = new CertificateStoreEntity();
			} else {
				Map<String, X509CertificateEntity> certificates = storeEntity.getCertificates();
				Map<String, PrivateKeyEntity> privateKeys = storeEntity.getPrivatekeys();
				// digests of the stored maps must match the ones written by save()
				String pubCode = MessageDigestUtil.digest(gson.toJson(certificates));
				String prvCode = MessageDigestUtil.digest(gson.toJson(privateKeys));
				try {
					// A mismatch in either map throws before fileOpened is set, so the instance
					// stays unopened and a later open() reads the file again.
					if (!storeEntity.getVprvcode().equals(prvCode) || !storeEntity.getVpubcode().equals(pubCode)) {
						throw new InvalidCertificateStoreException("the certificate __store was tampered.");
					} else {
						QueryAccelerator.getInstance().init();
					}
				} catch (CertificateException ex) {
					throw new JCEECMException(ex);
				}
			}
			// Set only after the file has loaded and, if it had content, passed the digest check.
			this.fileOpened = true;
		}
	}

	/**
	 * Truncates and rewrites the whole file from storeEntity. The text is encoded with the
	 * platform default charset, the same one readCertificateStore uses when it reads the file
	 * back.
	 */
	@Override
	public void save() throws JCEECMException {
		OutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(storeFilePath);
			Gson gson = new GsonBuilder().disableHtmlEscaping().create();
			Map<String, X509CertificateEntity> certificates = storeEntity.getCertificates();
			Map<String, PrivateKeyEntity> privateKeys = storeEntity.getPrivatekeys();
			String vccode = gson.toJson(certificates);
			String vpcode = gson.toJson(privateKeys);
			// The digests go into the entity before it is serialized, so the written JSON carries
			// them for open() to check, and they are taken over the two maps only.
			storeEntity.setVpubcode(MessageDigestUtil.digest(vccode));
			storeEntity.setVprvcode(MessageDigestUtil.digest(vpcode));
			String jsonStore = gson.toJson(storeEntity);
			outputStream.write(jsonStore.getBytes());
			outputStream.flush();
		} catch (IOException e) {
			throw new JCEECMException("failed to save certificate store: " + storeFilePath, e);
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					// A failure to close is printed and not rethrown, so save() still returns
					// normally.
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Holds no resources; the loaded store stays in memory, and unsaved changes are kept only in
	 * memory.
	 */
	@Override
	public void close() {
		return;
	}

	@Override
	public PKCS10CertificationRequest createPKCS10(String subject, String pin, String alias) throws JCEECMException {
		return createPKCS10(subject, pin, alias, "RSA");
	}

	/**
	 * Only "SM2", in any letter case, selects SM2; any other name, such as "EC", produces an RSA
	 * request, and a null algorithm throws NullPointerException.
	 */
	@Override
	public PKCS10CertificationRequest createPKCS10(String subject, String pin, String alias, String algorithm)
			throws JCEECMException {
		return algorithm.equalsIgnoreCase("SM2") ? createSM2PKCS10(subject, pin, alias)
				: createRSAPKCS10(subject, pin, alias);
	}

	@Override
	public PKCS10CertificationRequest createRSAPKCS10(String subject, String pin, String alias) throws JCEECMException {
		return createRSAPKCS10(subject, pin, alias, 2048);
	}

	@Override
	public PKCS10CertificationRequest createRSAPKCS10(String subject, String pin, String alias, int keySize)
			throws JCEECMException {
		return createRSAPKCS10(subject, null, pin, alias, keySize);
	}

	/**
	 * Generates an RSA key pair, encrypts the PKCS#8 private key under the pin with PBES2 and
	 * stores it as hex, and signs the request with the new private key. The store changes only at
	 * the last step, so a failure earlier, such as a null pin, leaves it untouched and is wrapped
	 * in JCEECMException.
	 */
	@Override
	public PKCS10CertificationRequest createRSAPKCS10(String subject, List<Extension> extensions, String pin,
			String alias, int keySize) throws JCEECMException {
		PKCS10CertificationRequest pkcs10 = null;
		try {
			KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
			keyPairGenerator.initialize(keySize, new SecureRandom());
			KeyPair keyPair = keyPairGenerator.genKeyPair();
			PKCS5PBES2 pkcs5PBES2 = new PKCS5PBES2();
			String ppPrivateKey = StringConverter
					.toHexadecimal(pkcs5PBES2.encrypt(keyPair.getPrivate().getEncoded(), pin.toCharArray()));
			X500Name x500Name = new X500Name(subject);
			CertificationRequest certificationRequest = PKCS10CertificateRequestBuilder
					.buildCertificationRequest(x500Name, extensions, keyPair.getPublic(), keyPair.getPrivate());
			pkcs10 = new PKCS10CertificationRequest(certificationRequest);

			// The ID comes from the public key, so when the issued certificate is later imported
			// through importCertificateAndPrivateKey it lands under the same ID and replaces this
			// entry.
			String id = PublicKeyAliasUtil.getAlias(keyPair.getPublic());
			String value = new String(Base64.encode(keyPair.getPublic().getEncoded()));

			// Status 0 marks an entry that holds only the Base64 public key. getX509Certificates
			// and the exports skip such entries because they require status 1. A null alias is
			// stored as an empty string.
			X509CertificateEntity cert = new X509CertificateEntity(id, alias == null ? "" : alias, value, 0);
			PrivateKeyEntity prvKey = new PrivateKeyEntity(id, ppPrivateKey);
			String lastUpdateTime = DateFormatUtil.format(Calendar.getInstance().getTime());
			prvKey.setLastUpdateTime(lastUpdateTime);
			// This writes the certificate and key maps in memory only; nothing is persisted until
			// save().
			QueryAccelerator.getInstance().addX509CertificateAndPrivateKey(cert, prvKey);
		} catch (Exception ex) {
			throw new JCEECMException("failed to create pkcs10 request" + ex.getMessage(), ex);
		}
		return pkcs10;
	}

	@Override
	public PKCS10CertificationRequest createSM2PKCS10(String subject, String pin, String alias)
			throws JCEECMException {
		return createSM2PKCS10(subject, null, pin, alias);
	}

	/**
	 * Builds the request with Spongy Castle EC keys on the SM2 domain parameters. The stored ID,
	 * the Base64 public key and the encrypted private key all come from the SM2BC wrappers of the
	 * same key pair.
	 */
	@Override
	public PKCS10CertificationRequest createSM2PKCS10(String subject, List<Extension> extensions, String pin,
			String alias) throws JCEECMException {
		PKCS10CertificationRequest pkcs10 = null;
		try {
			AsymmetricCipherKeyPair keyPair = ECKeyPairGenerator.generateKeyPair();
			ECPublicKeyParameters publicKeyParameters = (ECPublicKeyParameters) keyPair.getPublic();
			ECPrivateKeyParameters privateKeyParameters = (ECPrivateKeyParameters) keyPair.getPrivate();
			BCECPublicKey ecPublicKey = new BCECPublicKey("SM2", publicKeyParameters,
					BouncyCastleProvider.CONFIGURATION);
			BCECPrivateKey ecPrivateKey = new BCECPrivateKey("SM2", privateKeyParameters, ecPublicKey,
					ECDomainParametersHelper.getECParameterSpec(), BouncyCastleProvider.CONFIGURATION);
			SM2BCPrivateKey sm2BCPrivateKey = new SM2BCPrivateKey(ecPrivateKey, ecPublicKey);
			SM2BCPublicKey sm2BCPublicKey = new SM2BCPublicKey(ecPublicKey.getQ());
			X500Name x500Name = new X500Name(subject);
			CertificationRequest certificationRequest = PKCS10CertificateRequestBuilder
					.buildCertificationRequest(x500Name, extensions, ecPublicKey, ecPrivateKey);
			pkcs10 = new PKCS10CertificationRequest(certificationRequest);

			String id = PublicKeyAliasUtil.getAlias(sm2BCPublicKey);
			String value = new String(Base64.encode(sm2BCPublicKey.getEncoded()));

			X509CertificateEntity cert = new X509CertificateEntity(id, alias == null ? "" : alias, value, 0);
			// Here the pin is applied after the request has been signed, yet still before the
			// store is touched, so a null pin leaves the store unchanged.
			PKCS5PBES2 pkcs5PBES2 = new PKCS5PBES2();
			String ppPrivateKey = StringConverter
					.toHexadecimal(pkcs5PBES2.encrypt(sm2BCPrivateKey.getEncoded(), pin.toCharArray()));
			PrivateKeyEntity prvKey = new PrivateKeyEntity(id, ppPrivateKey);
			String lastUpdateTime = DateFormatUtil.format(Calendar.getInstance().getTime());
			prvKey.setLastUpdateTime(lastUpdateTime);
			QueryAccelerator.getInstance().addX509CertificateAndPrivateKey(cert, prvKey);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new JCEECMException("failed to create pkcs10 request" + ex.getMessage(), ex);
		}
		return pkcs10;
	}

	/**
	 * The request takes its public key from the given certificate but is signed with the private
	 * key of the stored entry that has the same ID. If that entry or its key is absent, the
	 * failure inside the callback surfaces as a JCEECMException.
	 */
	@Override
	public PKCS10CertificationRequest createPKCS10(String subject, String pin, X509Certificate x509Certificate)
			throws JCEECMException {
		try {
			X509Certificate stored = QueryAccelerator.getInstance().getCertificate(x509Certificate.getID());
			return new PKCS10CertificationRequest(PKCS10CertificateRequestBuilder.buildPKCS10CertificationRequest(
					new X500Name(subject), new JcaX509CertificateHolder(x509Certificate.getX509Certificate())
							.getSubjectPublicKeyInfo(), new SignCallBack() {
						public byte[] getSignature(byte[] tobeSign, SubjectPublicKeyInfo subjectPublicKeyInfo) {
							try {
								return stored.getPrivateKey().sign(tobeSign, pin);
							} catch (Exception ex) {
								throw new SecurityException(ex.getMessage(), ex);
							}
						}
					}).toASN1Structure());
		} catch (Exception ex) {
			throw new JCEECMException("failed to create pkcs10 request" + ex.getMessage(), ex);
		}
	}

	@Override
	public ICertificate getIssuerCertificate(String base64Certificate) throws JCEECMException, CertificateException {
		java.security.cert.X509Certificate cert = CertificateConverter.fromBase64(base64Certificate);
		return getIssuerCertificate(cert);
	}

	/**
	 * Finds the issuer only if it was stored under an ID equal to the hex of this certificate's
	 * authority key identifier. An IOException while reading that extension is printed, and null
	 * is returned.
	 */
	@Override
	public ICertificate getIssuerCertificate(java.security.cert.X509Certificate x509Certificate)
			throws JCEECMException {
		X509Certificate trustedCert = null;
		try {
			String alias = StringConverter
					.toHexadecimal(CertificateExtensionUtil.getAuthorityKeyIdentifier(x509Certificate));
			trustedCert = QueryAccelerator.getInstance().getCertificate(alias);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return trustedCert;
	}

	/**
	 * Stores the certificate with status 1 under its key-derived ID and replaces any entry with
	 * that ID. A private key already held under the same ID is kept.
	 */
	@Override
	public void importCertificate(ICertificate jceeX509Certificate) throws CertificateException {
		String id = PublicKeyAliasUtil.getAlias(jceeX509Certificate.getX509Certificate());
		String alias = jceeX509Certificate.getAlias();
		// When the certificate carries no alias, its certificate name is used instead.
		String certAlias = alias == null ? jceeX509Certificate.getCertificateName() : alias;
		X509CertificateEntity entity = new X509CertificateEntity(id, certAlias, jceeX509Certificate.toBase64String(), 1);
		if (jceeX509Certificate.getExtension() != null) {
			entity.setExtension(jceeX509Certificate.getExtension());
		}
		QueryAccelerator.getInstance().addX509Certificate(entity);
	}

	/**
	 * Re-importing a known certificate keeps the alias already stored; otherwise the alias is the
	 * subject's common name as found by getCommonName.
	 */
	@Override
	public void importCertificate(java.security.cert.X509Certificate x509Certificate)
			throws CertificateException, JCEECMException {
		String id = PublicKeyAliasUtil.getAlias(x509Certificate.getPublicKey());
		X509Certificate jceeX509Certificate = (X509Certificate) this.getCertificate(id);

		String alias = jceeX509Certificate != null ? jceeX509Certificate.getAlias()
				: getCommonName(CertificateStandardizedUtil.getSubject(CertificateConverter.toBase64String(x509Certificate)));
		if (jceeX509Certificate != null) {
			alias = jceeX509Certificate.getAlias();
		}
		X509CertificateEntity entity = new X509CertificateEntity(id, alias, CertificateConverter.toBase64String(x509Certificate), 1);
		QueryAccelerator.getInstance().addX509Certificate(entity);
	}

	/**
	 * A null alias makes the full overload take the alias from the subject's common name. A null
	 * lastUpdateTime throws NullPointerException.
	 */
	@Override
	public void importCertificateAndPrivateKey(java.security.cert.X509Certificate x509Certificate, String ppPrivateKey,
			Date lastUpdateTime) throws CertificateException {
		this.importCertificateAndPrivateKey(x509Certificate, null, ppPrivateKey, lastUpdateTime.getTime());
	}

	@Override
	public void importCertificateAndPrivateKey(java.security.cert.X509Certificate x509Certificate, String alias,
			String ppPrivateKey, Date lastUpdateTime) throws CertificateException {
		this.importCertificateAndPrivateKey(x509Certificate, alias, ppPrivateKey, lastUpdateTime.getTime());

	}

	/**
	 * Stores the certificate with status 1, together with the encrypted key when one is given.
	 * Given a key, both maps are replaced under the public-key ID.
	 */
	@Override
	public void importCertificateAndPrivateKey(java.security.cert.X509Certificate x509Certificate, String alias,
			String ppPrivateKey, long lastUpdateTime) throws CertificateException {
		String id = PublicKeyAliasUtil.getAlias(x509Certificate.getPublicKey());
		String certValue = CertificateConverter.toBase64String(x509Certificate);
		String certAlias = alias != null ? alias : getCommonName(CertificateStandardizedUtil.getSubject(certValue));
		X509CertificateEntity cert = new X509CertificateEntity(id, certAlias, certValue, 1);
		PrivateKeyEntity prvKey = null;
		// Key strings of ten characters or fewer, including null and the empty string, count as
		// absent and take the certificate-only path.
		if (ppPrivateKey != null && ppPrivateKey.length() > 10) {
			prvKey = new PrivateKeyEntity(id, ppPrivateKey);
			// The time is stored as its decimal millisecond count; for example, 1000 becomes
			// "1000".
			prvKey.setLastUpdateTime(String.valueOf(lastUpdateTime));
			QueryAccelerator.getInstance().addX509CertificateAndPrivateKey(cert, prvKey);
		} else {
			try {
				X509Certificate oldCert = QueryAccelerator.getInstance().getCertificate(id);
				// keep an already stored certificate that carries an extension
				if (oldCert == null || oldCert.getExtension() == null) {
					// On this path an existing private key under the same ID is kept, so importing
					// an issued certificate completes a request entry without losing its key.
					QueryAccelerator.getInstance().addX509Certificate(cert);
				}
			} catch (JCEECMException e) {
				throw new CertificateException(e);
			}
		}
	}

	/**
	 * Decrypts the enveloped key with the given private key and pin, using the certificate's
	 * public key algorithm name. It then re-encrypts the result under the same pin with PBES2 and
	 * imports it with an alias taken from the common name. JCEEException and InvalidKeyException
	 * are wrapped in JCEECMException.
	 */
	@Override
	public void importCertificateAndEnvelopedPrivateKey(java.security.cert.X509Certificate x509Certificate,
			byte[] envelopedKeyBlob, IPrivateKey privateKey, String pin, Date lastUpdateTime)
			throws CertificateException, JCEECMException, InvalidPinException {
		System.out.println("==========  debug info begin ==========");
		System.out.println("enveloped key blob =" + new String(Base64.encode(envelopedKeyBlob)));
		System.out.println("public key Algo = " + x509Certificate.getPublicKey().getAlgorithm());
		System.out.println("==========  debug info end ==========");
		try {
			byte[] encryptionPrivateKey = privateKey.decryptEnvelopedPrivateKey(x509Certificate.getPublicKey().getAlgorithm(), envelopedKeyBlob,
					pin);
			System.out.println("decrypt env key ok");
			PKCS5PBES2 pbes2 = new PKCS5PBES2();
			String ppEncryptionPrivateKey = StringConverter.toHexadecimal(pbes2.encrypt(encryptionPrivateKey, pin.toCharArray()));
			System.out.println("encrypt env encryption key ok");
			importCertificateAndPrivateKey(x509Certificate, ppEncryptionPrivateKey, lastUpdateTime);
		} catch (JCEEException ex) {
			throw new JCEECMException(ex);
		} catch (InvalidKeyException ex) {
			throw new JCEECMException(ex);
		}
	}

	/**
	 * Only the concrete PrivateKey class is accepted, and any other IPrivateKey fails the cast.
	 * The entry is written only after its pin has changed, and it replaces the key under the same
	 * key ID while leaving the certificate entry alone.
	 */
	@Override
	public void updatePrivateKey(IPrivateKey privateKey) throws InvalidKeyException {
		PrivateKey prvKey = (PrivateKey) privateKey;
		if (prvKey.hasPinUpdated()) {
			PrivateKeyEntity privateKeyEntity = new PrivateKeyEntity(prvKey.getKeyID(), prvKey.getPrivateKey());
			privateKeyEntity.setLastUpdateTime(privateKey.getLastUpdateTime());
			QueryAccelerator.getInstance().addPrivateKey(privateKeyEntity);
		} else {
			throw new InvalidKeyException("invalid private key");
		}
	}

	@Override
	public void importPrivateKey(String pkcs12, String pkcs12PIN, String newPIN, boolean withChain)
			throws JCEECMException, CertificateException {
		InputStream pfxStream = null;
		java.security.PrivateKey pPrivateKey = null;
		java.security.cert.X509Certificate pCertificate = null;
		List<java.security.cert.X509Certificate> pCertificateChain = null;
		// The new pin is checked before the PKCS#12 data is touched; for example, "12345" is
		// rejected and "123456" is accepted.
		if (newPIN != null && newPIN.length() >= 6) {
			try {
				if (pkcs12 == null) {
					throw new Exception("pkcs12 cannot be null.");
				}
				// A null PKCS#12 password is treated as the empty password.
				pkcs12PIN = pkcs12PIN == null ? "" : pkcs12PIN;
				pfxStream = new ByteArrayInputStream(Base64.decode(pkcs12));
			} catch (Exception e) {
				throw new JCEECMException("fail to parse pkcs12 file. Error Message: " + e.getMessage());
			}
			try {
				// "SC" is the name of the Spongy Castle provider registered in the constructor.
				PKIKeyStore pkiKeyStore = new PKIKeyStore("PKCS12", "SC");
				pkiKeyStore.loadKeyStore(pfxStream, pkcs12PIN.toCharArray());
				pCertificate = pkiKeyStore.getCertificate();
				pPrivateKey = pkiKeyStore.getPrivateKey();
				pCertificateChain = pkiKeyStore.getCertificateChain();
			} catch (Exception e) {
				throw new JCEECMException("fail to load PKCS12 file with pin. Error Message: " + e.getMessage());
			}

			PKCS5PBES2 pkcs5PBES2 = new PKCS5PBES2();
			try {
				String ppKey = StringConverter
						.toHexadecimal(pkcs5PBES2.encrypt(pPrivateKey.getEncoded(), newPIN.toCharArray()));
				// The hex key is far longer than ten characters, so this import always takes the
				// path that stores the key, with the current time and the common-name alias.
				importCertificateAndPrivateKey(pCertificate, ppKey, new Date());
			} catch (Exception e) {
				throw new JCEECMException("fail to import pkcs12. Error Message: " + e.getMessage());
			}

			// A chain of a single certificate adds nothing, so the chain is imported only when it
			// holds more than one. Each member, the end-entity certificate included, goes through
			// importCertificate, which keeps the alias of an entry already stored.
			if (withChain && pCertificateChain.size() > 1) {
				for (java.security.cert.X509Certificate c : pCertificateChain) {
					importCertificate(c);
				}
			}
		} else {
			throw new JCEECMException("new PIN cannot be null. and length must equal or longer than 6");
		}

	}

	/**
	 * Returns only status-1 entries, each paired with its private key entry when one exists.
	 */
	@Override
	public List<ICertificate> getCertificate() throws JCEECMException {
		return QueryAccelerator.getInstance().getX509Certificates();
	}

	@Override
	public ICertificate getCertificate(java.security.cert.X509Certificate x509Certificate) throws JCEECMException {
		String xid = PublicKeyAliasUtil.getAlias(x509Certificate);
		return QueryAccelerator.getInstance().getCertificate(xid);
	}

	@Override
	public ICertificate getCertificate(String id) throws JCEECMException {
		return QueryAccelerator.getInstance().getCertificate(id);
	}

	/**
	 * The private key entry is removed only when the stored certificate wrapper reports its key as
	 * accessible.
	 */
	@Override
	public void deleteCertificate(java.security.cert.X509Certificate x509Certificate) throws JCEECMException {
		String xid = PublicKeyAliasUtil.getAlias(x509Certificate);
		QueryAccelerator.getInstance().deleteCertificate(xid);
	}

	@Override
	public void deleteCertificate(AbstractX509Certificate x509Certificate) throws JCEECMException {
		String xid = PublicKeyAliasUtil.getAlias(x509Certificate.getX509Certificate());
		QueryAccelerator.getInstance().deleteCertificate(xid);
	}

	@Override
	public void deleteCertificate(String id) throws JCEECMException {
		QueryAccelerator.getInstance().deleteCertificate(id);
	}

	/**
	 * The key is included only when both it and a status-1 certificate exist under the ID;
	 * otherwise the encrypted text is an empty JSON list. The serial is lowercase hex, so serial
	 * 255 becomes "ff".
	 */
	@Override
	public String exportPrivateKey(String keyID) throws CertificateException, SparkClientKeyException {
		Map<String, PrivateKeyEntity> privateKeyEntityMap = storeEntity.getPrivatekeys();
		Map<String, X509CertificateEntity> x509CertificateEntityMap = storeEntity.getCertificates();
		List<PrivateKeySerialEntity> privateKeySerialEntities = new ArrayList<PrivateKeySerialEntity>();
		PrivateKeyEntity pkEntity = privateKeyEntityMap.get(keyID);
		X509CertificateEntity pubEntity = x509CertificateEntityMap.get(keyID);
		if (pkEntity != null && pubEntity != null && pubEntity.getStatus() == 1) {
			String serial = CertificateConverter
					.fromBase64(pubEntity.getValue())
					.getSerialNumber()
					.toString(16);
			PrivateKeySerialEntity extEntity = new PrivateKeySerialEntity(pkEntity, serial, pkEntity.getLastUpdateTime());
			privateKeySerialEntities.add(extEntity);
		}

		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		String plainText = gson.toJson(privateKeySerialEntities);
		SparkClientKeyCipher cipher = new SparkClientKeyCipher();
		cipher.initClientKey(clientKey.getBytes());
		return cipher.encrypt(plainText);
	}

	/**
	 * A null array exports every stored key.
	 */
	@Override
	public String exportPrivateKeys(String[] keyIDs) throws CertificateException, SparkClientKeyException {
		if (keyIDs == null) {
			return this.exportPrivateKeys();
		}
		Map<String, PrivateKeyEntity> privateKeyEntityMap = storeEntity.getPrivatekeys();
		Map<String, X509CertificateEntity> x509CertificateEntityMap = storeEntity.getCertificates();
		List<PrivateKeySerialEntity> privateKeySerialEntities = new ArrayList<PrivateKeySerialEntity>();
		// IDs that are unknown or point to request-only entries are skipped silently, and an ID
		// listed twice is exported twice.
		for (String id : keyIDs) {
			PrivateKeyEntity pkEntity = privateKeyEntityMap.get(id);
			X509CertificateEntity pubEntity = x509CertificateEntityMap.get(id);
			if (pkEntity != null && pubEntity != null && pubEntity.getStatus() == 1) {
				String serial = CertificateConverter
						.fromBase64(pubEntity.getValue())
						.getSerialNumber()
						.toString(16);
				PrivateKeySerialEntity extEntity = new PrivateKeySerialEntity(pkEntity, serial, pkEntity.getLastUpdateTime());
				privateKeySerialEntities.add(extEntity);
			}
		}
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		String plainText = gson.toJson(privateKeySerialEntities);
		SparkClientKeyCipher cipher = new SparkClientKeyCipher();
		cipher.initClientKey(this.clientKey.getBytes());
		return cipher.encrypt(plainText);
	}

	@Override
	public String exportPrivateKeys() throws CertificateException,
			SparkClientKeyException {
		Map<String, PrivateKeyEntity> privateKeyEntityMap = storeEntity.getPrivatekeys();
		// This collects every private key ID, including request-only entries, which the status
		// check in exportPrivateKeys(String[]) then drops.
		String[] keyIDs = new String[privateKeyEntityMap.keySet().size()];
		keyIDs = privateKeyEntityMap.keySet().toArray(keyIDs);
		return this.exportPrivateKeys(keyIDs);
	}

	/**
	 * Creates an empty file when none exists, so the first open reads "" and starts an empty
	 * store. If the parent directory is missing, createNewFile throws an IOException, which is
	 * wrapped.
	 */
	private String readCertificateStore(String csFilePath) throws JCEECMException {
		String storeString = null;
		File store = new File(csFilePath);
		try {
			if (!store.exists() && !store.createNewFile()) {
				throw new JCEECMException("failed to init certificate store: " + csFilePath);
			}
		} catch (IOException ex) {
			throw new JCEECMException(ex);
		}
		try (InputStream ins = new FileInputStream(store)) {
			// Reads with the platform default charset, which matches the encoding save() writes
			// with.
			storeString = IOUtils.toString(ins);
		} catch (IOException ex) {
			throw new JCEECMException(
					"failed to init certificate store :" + ex.getMessage(), ex);
		}
		return storeString;
	}

	/**
	 * Splits the subject on commas, and the last item that starts exactly with "CN=" wins; for
	 * example, "C=CN,O=Org,CN=Alice" gives "Alice". Without such an item, it takes the text after
	 * the first "=" of the last item, so "C=CN,O=Org" gives "Org".
	 */
	private String getCommonName(String subject) {
		String cn = null;
		String[] items = subject.split(",");
		for (String item : items) {
			if (item.startsWith("CN=")) {
				cn = item.substring(3);
			}
		}
		if (cn == null || cn.equals("")) {
			String temp = items[items.length - 1];
			cn = temp.substring(temp.indexOf("=") + 1);
		}
		return cn;
	}

	/**
	 * Holds no data of its own, and every method reads or changes the outer static storeEntity, so
	 * it works only after open().
	 */
	static class QueryAccelerator {
		private static QueryAccelerator instance;


		/**
		 * Creates the singleton lazily, with no locking.
		 */
		static QueryAccelerator getInstance() {
			if (instance == null) {
				instance = new QueryAccelerator();
			}
			return instance;
		}

		void init() throws CertificateException {

		}

		public List<ICertificate> getX509Certificates() throws JCEECMException {
			List<ICertificate> certificateList = new ArrayList<ICertificate>();
			for (String key : storeEntity.getCertificates().keySet()) {
				X509CertificateEntity entity = storeEntity.getCertificates().get(key);
				// Request-only entries with status 0 are left out of the list.
				if (entity.getStatus() == 1) {
					X509Certificate x509Certificate = new X509Certificate(entity, this.getPrivateKey(key));
					certificateList.add(x509Certificate);
				}
			}
			return certificateList;
		}

		void addX509Certificate(X509CertificateEntity entity) throws CertificateException {
			storeEntity.getCertificates().put(entity.getId(), entity);
		}

		/**
		 * An unknown ID yields null from getCertificate, so the delete does nothing.
		 */
		void deleteCertificate(String keyId) throws JCEECMException {
			X509Certificate rawX509Certificate = this.getCertificate(keyId);
			if (rawX509Certificate != null) {
				storeEntity.getCertificates().remove(keyId);
				if (rawX509Certificate.privateKeyAccessible) {
					PrivateKeyEntity privateKeyEntity = this.getPrivateKey(keyId);
					if (privateKeyEntity != null) {
						storeEntity.getPrivatekeys().remove(keyId);
					}
				}
			}
		}

		/**
		 * Both maps are keyed by the certificate entity's ID, and the private key entity's own ID
		 * is not used.
		 */
		void addX509CertificateAndPrivateKey(X509CertificateEntity entity, PrivateKeyEntity privateKey) throws CertificateException {
			storeEntity.getCertificates().put(entity.getId(), entity);
			storeEntity.getPrivatekeys().put(entity.getId(), privateKey);

		}

		/**
		 * Keyed by the private key entity's own ID, which has to match its certificate's ID for
		 * getCertificate to pair them.
		 */
		void addPrivateKey(PrivateKeyEntity privateKey) {
			storeEntity.getPrivatekeys().put(privateKey.getId(), privateKey);
		}

		/**
		 * Returns null for an unknown ID. A known certificate without a key is wrapped with a null
		 * key entry.
		 */
		X509Certificate getCertificate(String keyId) throws JCEECMException {
			X509CertificateEntity entity = storeEntity.getCertificates().get(keyId);
			if (entity == null) {
				return null;
			}
			PrivateKeyEntity pk = this.getPrivateKey(keyId);
			return new X509Certificate(entity, pk);
		}

		PrivateKeyEntity getPrivateKey(String keyId) {
			return storeEntity.getPrivatekeys().get(keyId);
		}

		/**
		 * Parses the stored Base64 value, and returns null for an unknown ID.
		 */
		java.security.cert.X509Certificate getJavaX509Certificate(String keyId) throws JCEECMException, CertificateException {
			X509CertificateEntity entity = storeEntity.getCertificates().get(keyId);
			if (entity == null) {
				return null;
			}
			return CertificateConverter.fromBase64(entity.getValue());
		}

		/**
		 * Replaces the singleton while holding the class lock. The store data lives in
		 * storeEntity, so it survives the replacement.
		 */
		void reload() throws CertificateException {
			synchronized (QueryAccelerator.class) {
				instance = new QueryAccelerator();
				instance.init();
			}
		}

		private QueryAccelerator() {
		}
	}

}
