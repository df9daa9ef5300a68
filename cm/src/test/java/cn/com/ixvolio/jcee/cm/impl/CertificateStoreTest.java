/*
 * These JUnit tests drive CertificateStore against a fresh temporary file in each test. They share
 * one SM2 and one RSA TestCA, which issue certificates for requests the store itself creates. The
 * usual path is: the store makes a PKCS#10 request and keeps a PIN-protected key, the CA issues a
 * certificate, and the store imports it and joins it to that key, after which signing, decryption
 * and PIN operations run on the stored entry. Persistence is checked by saving, copying the file
 * and opening the copy as a new store. Private helpers build SM4-encrypted key blobs and open
 * encrypted exports.
 */
package cn.com.ixvolio.jcee.cm.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.ixvolio.jcee.cm.exception.InvalidCertificateStoreException;
import cn.com.ixvolio.jcee.cm.exception.InvalidPinException;
import cn.com.ixvolio.jcee.cm.exception.JCEECMException;
import cn.com.ixvolio.jcee.common.impl.SparkCipher;
import cn.com.ixvolio.jcee.common.impl.SparkMessageDigest;
import cn.com.ixvolio.jcee.common.impl.identifier.SparkAlgorithmIdentifier;
import cn.com.ixvolio.jcee.common.impl.key.SM2BCPublicKey;
import cn.com.ixvolio.jcee.common.impl.pkcs7.PKCS7Signature;
import cn.com.ixvolio.jcee.common.impl.security.ECKeyPairGenerator;
import cn.com.ixvolio.jcee.common.impl.security.SM2BCKeyPair;
import cn.com.ixvolio.jcee.common.impl.utils.CertificateConverter;
import cn.com.ixvolio.jcee.common.impl.utils.CertificateStandardizedUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DERBitString;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.pkcs.CertificationRequest;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.pkcs.RSAPublicKey;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.Extensions;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.crypto.digests.SM3Digest;
import org.spongycastle.util.BigIntegers;
import org.spongycastle.util.encoders.Base64;
import org.spongycastle.util.io.pem.PemObject;
import org.spongycastle.util.io.pem.PemReader;

import com.google.gson.Gson;

public class CertificateStoreTest {
	/**
	 * PIN protects every enrolled key, while NEW_PIN and WRONG_PIN drive the PIN-change and
	 * refusal cases.
	 */
	private static final String PIN = TestCA.PIN, NEW_PIN = "654321", WRONG_PIN = "000000";
	private static final byte[] DATA = "certificate store test data".getBytes();
	private static final Charset UTF8 = Charset.forName("UTF-8");
	/**
	 * Key usage bits passed to TestCA.issue, combined with | when one key both signs and
	 * enciphers.
	 */
	private static final int SIGN = KeyUsage.digitalSignature, ENCIPHER = KeyUsage.keyEncipherment;

	/**
	 * Created once per class, because key generation is slow and the CAs keep no per-test state.
	 */
	private static TestCA sm2CA, rsaCA;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File storeFile;
	private CertificateStore store;

	@BeforeClass
	public static void createCAs() throws Exception {
		sm2CA = new TestCA(true, "CN=SM2 CA,O=Test,C=CN");
		rsaCA = new TestCA(false, "CN=RSA CA,O=Test,C=CN");
	}

	@Before
	public void openStore() throws Exception {
		// Each test starts from its own empty file, so no entries leak between tests.
		storeFile = tmp.newFile();
		// The open store is kept in this field because most tests work on it directly.
		store = TestCA.open(storeFile);
	}

	/** Opens a copy of the saved store file, i.e. a new store on the saved content. */
	private CertificateStore reopen() throws Exception {
		// The copy gets a new path, so CertificateStore.getInstance does not hand back the
		// instance that is already open on storeFile.
		File copy = new File(tmp.getRoot(), "copy-" + storeFile.getName());
		Files.copy(storeFile.toPath(), copy.toPath());
		return TestCA.open(copy);
	}

	@Test
	public void savedEntriesSurviveReopenAndEditedFileIsRefused() throws Exception {
		ICertificate alice = sm2CA.enrol(store, "alice", SIGN);
		store.importCertificate(sm2CA.cert);
		store.save();
		CertificateStore reopened = reopen();
		// Only the enrolled certificate and the imported CA are listed, each under its public-key
		// alias.
		assertEquals(new HashSet<String>(Arrays.asList(alice.getID(), PublicKeyAliasUtil.getAlias(sm2CA.cert))),
				TestCA.ids(reopened.getCertificate()));
		ICertificate again = reopened.getCertificate(alice.getID());
		assertEquals("alice", again.getAlias());
		assertTrue(again.verifyPin(PIN));

		String json = new String(Files.readAllBytes(storeFile.toPath()), UTF8);
		// The two edits rename an alias and alter the lastUpdateTime value; either one must make
		// open fail, so the saved content is checked as a whole and not field by field.
		for (String edited : new String[] { json.replace("\"alice\"", "\"mallory\""),
				json.replace("\"lastUpdateTime\":\"", "\"lastUpdateTime\":\"1") }) {
			// Guards that the replaced text was actually found; otherwise the open below would
			// succeed and fail the test for the wrong reason.
			assertFalse(edited.equals(json));
			File file = tmp.newFile();
			Files.write(file.toPath(), edited.getBytes(UTF8));
			try {
				TestCA.open(file);
				fail("an edited store was opened");
			} catch (InvalidCertificateStoreException expected) {
			}
		}
		// a store file that cannot be written is reported, not taken as saved
		File unwritable = tmp.newFile();
		CertificateStore last = TestCA.open(unwritable);
		// Replacing the file with a directory of the same name makes the write in save fail after
		// the store was opened normally.
		assertTrue(unwritable.delete() && unwritable.mkdir());
		try {
			last.save();
			fail("saved into a directory");
		} catch (JCEECMException expected) {
		}
	}

	@Test
	public void createPKCS10KeepsPinProtectedKeyAndGivesValidRequest() throws Exception {
		List<Extension> extensions = Arrays.asList(
				new Extension(Extension.keyUsage, true, new DEROctetString(new KeyUsage(KeyUsage.digitalSignature))),
				new Extension(Extension.subjectAlternativeName, false,
						new DEROctetString(new GeneralNames(new GeneralName(GeneralName.dNSName, "host.test")))));
		// Indices 1 and 3 carry the extensions and 0 and 2 do not; the parity checks below rely on
		// this order.
		PKCS10CertificationRequest[] requests = { store.createSM2PKCS10("CN=sm2,C=CN", PIN, "sm2"),
				store.createSM2PKCS10("CN=sm2x,C=CN", extensions, PIN, "sm2x"),
				store.createRSAPKCS10("CN=rsa,C=CN", PIN, "rsa"),
				store.createRSAPKCS10("CN=rsax,C=CN", extensions, PIN, "rsax", 1024) };
		for (int i = 0; i < requests.length; i++) {
			PKCS10CertificationRequest request = requests[i];
			assertTrue(request.validate());
			// Only a request given extensions has the extensionRequest attribute, and then exactly
			// one.
			assertEquals(i % 2 == 1, request.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest).length == 1);
			if (i % 2 == 1) {
				// a reader gets every requested extension back from the attribute's one Extensions value
				Extensions requested = Extensions.getInstance(request
						.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)[0].getAttrValues().getObjectAt(0));
				for (Extension ext : extensions) {
					assertEquals(ext, requested.getExtension(ext.getExtnId()));
				}
			}
			byte[] der = request.getEncoded();
			String base64 = request.toBase64String();
			assertArrayEquals(der, Base64.decode(base64));
			PemObject pem = new PemReader(new StringReader(request.toPEMString())).readPemObject();
			assertEquals("CERTIFICATE REQUEST", pem.getType());
			assertArrayEquals(der, pem.getContent());
			String urlEncoded = request.toURLEncodedString("UTF-8");
			// URL encoding escapes every +, / and = of the Base64 text, and decoding restores the
			// same Base64.
			assertFalse(urlEncoded.matches(".*[+/=].*"));
			assertEquals(base64, URLDecoder.decode(urlEncoded, "UTF-8"));

			// The request's key is already stored under the id derived from its public key, before
			// any certificate exists.
			ICertificate entry = store.getCertificate(TestCA.id(request.getSubjectPublicKeyInfo()));
			// Status 0 marks an entry that holds only a key, with no certificate yet.
			assertEquals(0, entry.getStatus());
			assertTrue(entry.getPrivateKey().verifyPin(PIN));
			assertFalse(entry.getPrivateKey().verifyPin(WRONG_PIN));
		}
		// Key-only entries are left out of the certificate list even though four exist.
		assertTrue(store.getCertificate().isEmpty());
		// an RSA key whose size is not named has 2048 bits
		assertEquals(2048, RSAPublicKey.getInstance(requests[2].getSubjectPublicKeyInfo().parsePublicKey()).getModulus()
				.bitLength());
		// a request carrying the signature of another request of the same algorithm does not validate
		for (int i = 0; i < requests.length; i += 2) {
			CertificationRequest request = requests[i].toASN1Structure();
			assertFalse(new PKCS10CertificationRequest(new CertificationRequest(request.getCertificationRequestInfo(),
					request.getSignatureAlgorithm(), new DERBitString(requests[i + 1].getSignature()))).validate());
		}
	}

	@Test
	public void importedCertificateJoinsItsKey() throws Exception {
		// Both certificates are issued for keys the store made, so importing them should join each
		// to its pending key.
		X509Certificate sm2Cert = sm2CA.issue(store.createSM2PKCS10("CN=alice,C=CN", PIN, "alice"), SIGN);
		X509Certificate rsaCert = rsaCA.issue(store.createRSAPKCS10("CN=bob,C=CN", PIN, "bob"), SIGN);
		store.importCertificate(sm2Cert);
		// The key argument is null here, yet the pending key for this certificate still becomes
		// accessible, as the loop below checks.
		store.importCertificateAndPrivateKey(rsaCert, "bob", null, new Date());
		store.importCertificate(sm2CA.cert);
		String sm2Id = PublicKeyAliasUtil.getAlias(sm2Cert), caId = PublicKeyAliasUtil.getAlias(sm2CA.cert);
		assertEquals(new HashSet<String>(Arrays.asList(sm2Id, PublicKeyAliasUtil.getAlias(rsaCert), caId)),
				TestCA.ids(store.getCertificate()));
		for (ICertificate listed : store.getCertificate()) {
			assertEquals(1, listed.getStatus());
			// Every entry now has status 1; the CA certificate has no key in the store, so it
			// alone reports its private key as inaccessible.
			assertEquals(!listed.getID().equals(caId), listed.isPrivateKeyAccessible());
		}
		ICertificate alice = store.getCertificate(sm2Id);
		assertEquals("alice", alice.getAlias());
		assertArrayEquals(sm2Cert.getEncoded(), alice.getX509Certificate().getEncoded());
		// Signing with the joined key verifies under the imported certificate, which proves the
		// key and certificate match.
		assertTrue(TestCA.verify(alice, DATA, alice.pkcs1(DATA, PIN)));

		assertEquals(caId, store.getIssuerCertificate(sm2Cert).getID());
		assertEquals(caId, store.getIssuerCertificate(CertificateConverter.toBase64String(sm2Cert)).getID());
		// The RSA CA was never imported, so no issuer is found.
		assertNull(store.getIssuerCertificate(rsaCert));

		store.deleteCertificate(sm2Cert);
		assertNull(store.getCertificate(sm2Id));
		store.importCertificate(sm2Cert);
		// Deleting the certificate also removed its key, so re-importing it finds nothing to join.
		assertFalse(store.getCertificate(sm2Id).isPrivateKeyAccessible());
	}

	@Test
	public void storedKeysSignDecryptAndOpenEnvelopes() throws Exception {
		// RSA keys need the SC provider, which the store registers itself
		Security.removeProvider("SC");
		// The store is reopened after removing the provider so that its own registration happens
		// again.
		store = TestCA.open(tmp.newFile());
		ICertificate sm2 = sm2CA.enrol(store, "alice", SIGN | ENCIPHER);
		ICertificate rsa = rsaCA.enrol(store, "bob", SIGN | ENCIPHER);
		for (ICertificate certificate : new ICertificate[] { rsa, sm2 }) {
			assertTrue(TestCA.verify(certificate, DATA, certificate.pkcs1(DATA, PIN)));
			byte[] attached = certificate.pkcs7(DATA, true, PIN);
			assertNotNull(new CMSSignedData(attached).getSignedContent());
			assertTrue(new PKCS7Signature().verify(Base64.toBase64String(attached), true));
			byte[] detached = certificate.pkcs7(DATA, false, PIN);
			assertNull(new CMSSignedData(detached).getSignedContent());
			PKCS7Signature verifier = new PKCS7Signature();
			verifier.update(DATA);
			assertTrue(verifier.verify(Base64.toBase64String(detached), false));
			// Each round trip pairs the certificate's public-key operation with the key's
			// PIN-checked private one.
			assertArrayEquals(DATA, certificate.privateDecrypt(certificate.publicEncrypt(DATA), PIN));
			assertArrayEquals(DATA, certificate.envelopeOpen(certificate.envelopeSeal(DATA), PIN));
			assertTrue(certificate.verifyPin(PIN));
			assertFalse(certificate.verifyPin(WRONG_PIN));
			try {
				// A wrong PIN is a thrown InvalidPinException here, whereas verifyPin only returns
				// false.
				certificate.pkcs1(DATA, WRONG_PIN);
				fail("signed with a wrong pin");
			} catch (InvalidPinException expected) {
			}
			try {
				certificate.pkcs7(DATA, true, WRONG_PIN);
				fail("pkcs7 signed with a wrong pin");
			} catch (InvalidPinException expected) {
			}
		}
		SparkMessageDigest sm3 = SparkMessageDigest.getInstance("SM3");
		// The SM3 digest is primed with the signer's public point, so pkcs1Digest over it must
		// verify like a pkcs1 signature over the raw data.
		sm3.initPublicKey(((SM2BCPublicKey) sm2.getX509Certificate().getPublicKey()).getQ());
		assertTrue(TestCA.verify(sm2, DATA, sm2.pkcs1Digest(sm3.digest(DATA), "SM3", PIN)));
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, rsa.getX509Certificate().getPublicKey());
		// privateEncrypt output opens with the public key under standard JCE PKCS#1 decryption.
		assertArrayEquals(DATA, cipher.doFinal(rsa.privateEncrypt(DATA, PIN, null)));
	}

	@Test
	public void updatedPinSurvivesSaveAndReopen() throws Exception {
		ICertificate[] certificates = { sm2CA.enrol(store, "alice", SIGN), rsaCA.enrol(store, "bob", SIGN) };
		try {
			// The key is unchanged, so the store refuses to treat it as an update.
			store.updatePrivateKey(certificates[0].getPrivateKey());
			fail("a key without a new pin replaced the stored one");
		} catch (InvalidKeyException expected) {
		}
		try {
			// A wrong old PIN is refused before any new PIN is set.
			certificates[0].getPrivateKey().updatePin(WRONG_PIN, NEW_PIN);
			fail("pin updated with a wrong old pin");
		} catch (InvalidPinException expected) {
		}
		for (ICertificate certificate : certificates) {
			IPrivateKey key = certificate.getPrivateKey();
			key.updatePin(PIN, NEW_PIN);
			// updatePin alone is not enough; the changed key has to be handed back to the store to
			// be saved.
			store.updatePrivateKey(key);
		}
		store.save();
		CertificateStore reopened = reopen();
		for (ICertificate certificate : certificates) {
			ICertificate again = reopened.getCertificate(certificate.getID());
			assertFalse(again.verifyPin(PIN));
			// After reopening, only the new PIN works, which shows the change was written to the
			// file.
			assertTrue(TestCA.verify(again, DATA, again.pkcs1(DATA, NEW_PIN)));
		}
	}

	@Test
	public void importPrivateKeyFromPKCS12UnderNewPin() throws Exception {
		KeyPair pair = TestCA.rsaKeyPair();
		X509Certificate cert = rsaCA.issue(new X500Name("CN=carol,C=CN"),
				SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()), SIGN, false);
		KeyStore pkcs12 = KeyStore.getInstance("PKCS12", "SC");
		pkcs12.load(null, null);
		// The chain holds the end certificate followed by the RSA CA certificate.
		pkcs12.setKeyEntry("carol", pair.getPrivate(), "p12".toCharArray(), new Certificate[] { cert, rsaCA.cert });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		pkcs12.store(out, "p12".toCharArray());
		String pfx = Base64.toBase64String(out.toByteArray());

		// One case has the right PKCS#12 password with PIN "12345", the other a wrong password;
		// both are refused.
		for (String[] refused : new String[][] { { "p12", "12345" }, { "wrong", NEW_PIN } }) {
			try {
				store.importPrivateKey(pfx, refused[0], refused[1], true);
				fail("imported with " + Arrays.toString(refused));
			} catch (JCEECMException expected) {
			}
		}
		// A refused import leaves nothing behind in the store.
		assertTrue(store.getCertificate().isEmpty());
		store.importPrivateKey(pfx, "p12", NEW_PIN, true);
		ICertificate imported = store.getCertificate(cert);
		assertTrue(TestCA.verify(imported, DATA, imported.pkcs1(DATA, NEW_PIN)));
		// The CA certificate from the PKCS#12 chain is imported as well.
		assertNotNull(store.getCertificate(rsaCA.cert));
	}

	@Test
	public void importEnvelopedEncryptionKeys() throws Exception {
		byte[] sm4Key = new byte[16];
		new SecureRandom().nextBytes(sm4Key);

		ICertificate sm2Sign = sm2CA.enrol(store, "alice", SIGN);
		// An encryption key pair made outside the store, which reaches it only as an envelope
		// protected by the signing certificate.
		SM2BCKeyPair sm2Enc = new SM2BCKeyPair(ECKeyPairGenerator.generateKeyPair());
		byte[] point = sm2Enc.getSM2BCPublicKey().getEncoded();
		X509Certificate sm2EncCert = sm2CA.issue(new X500Name("CN=alice enc,C=CN"), new SubjectPublicKeyInfo(
				SparkAlgorithmIdentifier.SM2_PUBLIC_KEY_ALGORITHM, point), ENCIPHER, false);
		// D as 32 unsigned bytes, SM4-ECB with PKCS#7 padding, gives 48 bytes of ciphertext.
		byte[] encryptedD = sm4(sm4Key, BigIntegers.asUnsignedByteArray(32, sm2Enc.getBCECPrivateKey().getD()));
		SparkCipher sm2 = SparkCipher.getInstance("SM2");
		sm2.init(1, sm2Sign.getX509Certificate().getPublicKey());
		sm2.update(sm4Key);
		// The SM2 output is parsed as a sequence: two integers, then an octet string, then the
		// ciphertext octet string at index 3.
		ASN1Sequence wrapped = ASN1Sequence.getInstance(sm2.doFinal());
		// DER form: the three integers, the encrypted D, the public point and the SM2-wrapped SM4
		// key.
		byte[] der = new DERSequence(new ASN1Encodable[] { new ASN1Integer(1), new ASN1Integer(1025),
				new ASN1Integer(256), new DEROctetString(encryptedD), new DERBitString(point), wrapped }).getEncoded();
		byte[] cipherText = ASN1OctetString.getInstance(wrapped.getObjectAt(3)).getOctets();
		// Little-endian binary form of the same content, sized field by field: 12 bytes of ints,
		// 64 for encrypted D, 4, 128 for the point, 128 for the two integers, 32 for the octet
		// string, 4 for the length, then the ciphertext.
		ByteBuffer binary = ByteBuffer.allocate(12 + 64 + 4 + 128 + 128 + 32 + 4 + cipherText.length)
				.order(ByteOrder.LITTLE_ENDIAN).putInt(1).putInt(1025).putInt(256);
		// The 48-byte encrypted D is left-padded with 16 zero bytes to fill its 64-byte slot.
		binary.put(new byte[64 - encryptedD.length]).put(encryptedD).putInt(256);
		// The point's first byte is skipped; its two 32-byte halves are each left-padded to 64
		// bytes.
		binary.put(new byte[32]).put(point, 1, 32).put(new byte[32]).put(point, 33, 32);
		for (int i = 0; i < 2; i++) {
			binary.put(BigIntegers.asUnsignedByteArray(64, ASN1Integer.getInstance(wrapped.getObjectAt(i)).getValue()));
		}
		binary.put(ASN1OctetString.getInstance(wrapped.getObjectAt(2)).getOctets()).putInt(cipherText.length)
				.put(cipherText);
		try {
			store.importCertificateAndEnvelopedPrivateKey(sm2EncCert, der, sm2Sign.getPrivateKey(), WRONG_PIN, new Date());
			fail("enveloped key opened with a wrong pin");
		} catch (InvalidPinException expected) {
		}
		// Both encodings must import the same key; the delete at the end of each pass lets the
		// second pass start again from an empty entry.
		for (byte[] blob : new byte[][] { der, binary.array() }) {
			store.importCertificateAndEnvelopedPrivateKey(sm2EncCert, blob, sm2Sign.getPrivateKey(), PIN, new Date());
			ICertificate imported = store.getCertificate(sm2EncCert);
			assertArrayEquals(DATA, imported.privateDecrypt(imported.publicEncrypt(DATA), PIN));
			// the blob's public key is kept with the private key and gives the signature's Z value
			assertTrue(TestCA.verify(imported, DATA, imported.pkcs1(DATA, PIN)));
			store.deleteCertificate(sm2EncCert);
		}

		ICertificate rsaSign = rsaCA.enrol(store, "bob", SIGN);
		KeyPair rsaEnc = TestCA.rsaKeyPair();
		X509Certificate rsaEncCert = rsaCA.issue(new X500Name("CN=bob enc,C=CN"),
				SubjectPublicKeyInfo.getInstance(rsaEnc.getPublic().getEncoded()), ENCIPHER, false);
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, rsaSign.getX509Certificate().getPublicKey());
		// RSA envelope: two integers, the SM4 key encrypted with the RSA signing certificate, and
		// the SM4-encrypted encoded private key.
		byte[] rsaBlob = new DERSequence(new ASN1Encodable[] { new ASN1Integer(1), new ASN1Integer(1025),
				new DEROctetString(rsa.doFinal(sm4Key)), new DEROctetString(sm4(sm4Key, rsaEnc.getPrivate().getEncoded())) })
				.getEncoded();
		store.importCertificateAndEnvelopedPrivateKey(rsaEncCert, rsaBlob, rsaSign.getPrivateKey(), PIN, new Date());
		ICertificate imported = store.getCertificate(rsaEncCert);
		assertArrayEquals(DATA, imported.privateDecrypt(imported.publicEncrypt(DATA), PIN));
	}

	/**
	 * SM4-ECB with PKCS#7 padding under a 16-byte key, matching how the envelope blobs above are
	 * built.
	 */
	private static byte[] sm4(byte[] key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("SM4/ECB/PKCS7Padding", "SC");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "SM4"));
		return cipher.doFinal(data);
	}

	@Test
	public void exportedPrivateKeysAreEncryptedWithClientKey() throws Exception {
		ICertificate sm2 = sm2CA.enrol(store, "alice", SIGN), rsa = rsaCA.enrol(store, "bob", SIGN);
		// This key never gets a certificate, so it is left out of the export, as the size check of
		// 2 shows.
		store.createSM2PKCS10("CN=pending,C=CN", PIN, "pending");
		String all = store.exportPrivateKeys();
		// The stored private key value must not appear in clear anywhere in the export.
		assertFalse(all.contains(((PrivateKey) sm2.getPrivateKey()).getPrivateKey()));
		List<Map<String, Object>> exported = decryptExport(all);
		assertEquals(2, exported.size());
		for (Map<String, Object> entry : exported) {
			ICertificate certificate = entry.get("id").equals(sm2.getID()) ? sm2 : rsa;
			assertEquals(certificate.getID(), entry.get("id"));
			assertEquals(((PrivateKey) certificate.getPrivateKey()).getPrivateKey(), entry.get("value"));
			// Serials are exported as hex from BigInteger.toString(16).
			assertEquals(certificate.getSerialNumber().toString(16), entry.get("serial"));
		}
		assertEquals(rsa.getID(), decryptExport(store.exportPrivateKey(rsa.getID())).get(0).get("id"));
		assertEquals(sm2.getID(), decryptExport(store.exportPrivateKeys(new String[] { sm2.getID() })).get(0).get("id"));
		// a certificate without a private key, or an unknown id, exports nothing
		store.importCertificate(sm2CA.cert);
		// The CA certificate has no private key, so its export decrypts to an empty list.
		assertTrue(decryptExport(store.exportPrivateKey(PublicKeyAliasUtil.getAlias(sm2CA.cert))).isEmpty());
		assertTrue(decryptExport(store.exportPrivateKeys(new String[] { "unknown" })).isEmpty());
	}

	/** Opens an export: Base64(IV||SM4-CBC), the key being the first 16 bytes of SM3(client key). */
	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> decryptExport(String export) throws Exception {
		// The key is derived as SparkClientKeyCipher does: SM3 of the client key fills 32 bytes,
		// the first 16 become the SM4 key, and the first 16 bytes of the data are the IV.
		byte[] clientKey = "CLIENT_KEY_PLACEHOLDER".getBytes(), key = new byte[32], data = Base64.decode(export);
		SM3Digest sm3 = new SM3Digest();
		sm3.update(clientKey, 0, clientKey.length);
		sm3.doFinal(key, 0);
		Cipher cipher = Cipher.getInstance("SM4/CBC/PKCS7Padding", "SC");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 16, "SM4"), new IvParameterSpec(data, 0, 16));
		// The plaintext is a JSON array, and Gson returns each object as a map.
		return new Gson().fromJson(new String(cipher.doFinal(data, 16, data.length - 16), UTF8), List.class);
	}

	@Test
	public void createPKCS10ForStoredCertificate() throws Exception {
		for (ICertificate certificate : new ICertificate[] { sm2CA.enrol(store, "alice", SIGN),
				rsaCA.enrol(store, "bob", SIGN) }) {
			// createPKCS10 takes the store's own certificate type, hence the cast.
			cn.com.ixvolio.jcee.cm.impl.X509Certificate stored = (cn.com.ixvolio.jcee.cm.impl.X509Certificate) certificate;
			// The request reuses the stored key, signed under the PIN, with only the subject
			// changed.
			PKCS10CertificationRequest request = store.createPKCS10("CN=renewed,C=CN", PIN, stored);
			assertTrue(request.validate());
			assertEquals(new X500Name("CN=renewed,C=CN"), request.getSubject());
			// Same id as the stored certificate, which confirms no new key pair was made.
			assertEquals(certificate.getID(), TestCA.id(request.getSubjectPublicKeyInfo()));
			try {
				store.createPKCS10("CN=renewed,C=CN", WRONG_PIN, stored);
				fail("request signed with a wrong pin");
			} catch (JCEECMException expected) {
			}
		}
	}

	@Test
	public void filterCertificates() throws Exception {
		cn.com.ixvolio.jcee.cm.impl.X509Certificate alice = (cn.com.ixvolio.jcee.cm.impl.X509Certificate) sm2CA.enrol(
				store, "alice", SIGN);
		cn.com.ixvolio.jcee.cm.impl.X509Certificate bob = (cn.com.ixvolio.jcee.cm.impl.X509Certificate) rsaCA.enrol(
				store, "bob", ENCIPHER);
		store.importCertificate(sm2CA.cert);
		store.importCertificate(rsaCA.cert);
		Map<String, Object> blue = new HashMap<String, Object>();
		blue.put("host", "blue");
		blue.put("mac", "1");
		alice.setExtension(blue);
		// Importing again after setExtension stores the new extension map on the existing entry.
		store.importCertificate(alice);
		bob.setExtension(Collections.<String, Object> singletonMap("host", "audio"));
		store.importCertificate(bob);
		String sm2CaId = PublicKeyAliasUtil.getAlias(sm2CA.cert), rsaCaId = PublicKeyAliasUtil.getAlias(rsaCA.cert);

		List<ICertificate> all = store.getCertificate();
		// 128 is KeyUsage.digitalSignature, the SIGN bit, which only alice has since bob holds
		// ENCIPHER.
		assertEquals(ids(alice.getID()), TestCA.ids(X509CertificateArrays.filter(all, new int[] { 128 })));
		// keyCertSign and cRLSign, the bits each TestCA sets on its own certificate.
		assertEquals(ids(sm2CaId, rsaCaId), TestCA.ids(X509CertificateArrays.filter(all, new int[] { 4, 2 })));
		assertEquals(ids(alice.getID(), bob.getID()), TestCA.ids(X509CertificateArrays.filter(all, true)));
		assertEquals(ids(sm2CaId, rsaCaId), TestCA.ids(X509CertificateArrays.filter(all, 1)));
		assertEquals(ids(alice.getID(), bob.getID()), TestCA.ids(X509CertificateArrays.filter(all, 0)));
		// The SM2 CA's subject string selects alice, which that CA issued, and the self-signed CA
		// itself.
		assertEquals(ids(alice.getID(), sm2CaId), TestCA.ids(X509CertificateArrays.filter(all,
				new String[] { CertificateStandardizedUtil.getSubject(sm2CA.cert) })));
		X500Principal[] sm2Issuer = { sm2CA.cert.getSubjectX500Principal() };
		assertEquals(ids(alice.getID()), TestCA.ids(X509CertificateArrays.filter(all, sm2Issuer)));
		// With the extra argument 1 the same issuer selects only the CA certificate, where without
		// it only alice matched.
		assertEquals(ids(sm2CaId), TestCA.ids(X509CertificateArrays.filter(all, sm2Issuer, 1)));
		// Only alice's extension has host blue; bob's host differs.
		assertEquals(ids(alice.getID()), TestCA.ids(X509CertificateArrays.filter(all,
				Collections.singletonMap("host", "blue"))));
	}

	private static HashSet<String> ids(String... ids) {
		return new HashSet<String>(Arrays.asList(ids));
	}
}
