/*
 * Acts as a small certification authority for the store tests, either SM2 or RSA, chosen in the
 * constructor. The constructor makes a key pair and a self-signed CA certificate, and issue then
 * signs end-entity certificates under that CA's name and key. enrol runs the full path: the store
 * creates a request and a PIN-protected key, the CA issues a certificate for it, and the store
 * imports it. Static helpers open stores, make RSA keys, compute store ids and verify PKCS#1
 * signatures.
 */
package cn.com.ixvolio.jcee.cm.impl;

import cn.com.ixvolio.jcee.common.impl.SparkSignature;
import cn.com.ixvolio.jcee.common.impl.identifier.SparkAlgorithmIdentifier;
import cn.com.ixvolio.jcee.common.impl.security.ECKeyPairGenerator;
import cn.com.ixvolio.jcee.common.impl.security.SM2BCKeyPair;
import cn.com.ixvolio.jcee.common.impl.utils.CertificateConverter;
import cn.com.ixvolio.jcee.utils.StringConverter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.bc.BcX509ExtensionUtils;
import org.spongycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * A test certification authority (SM2 or RSA) and the fixtures the store tests share.
 */
class TestCA {
	static final String PIN = "123456";

	/**
	 * Shared by both CAs and incremented before each use, so serials start at 2 and never repeat
	 * within a run.
	 */
	private static long serial = 1;

	final X500Name name;
	final SubjectPublicKeyInfo spki;
	final X509Certificate cert;
	private final PrivateKey key;
	/** the SM2 public key for the signature's Z value, null for an RSA CA */
	private final BCECPublicKey sm2Key;

	TestCA(boolean sm2, String dn) throws Exception {
		name = new X500Name(dn);
		if (sm2) {
			// The SPKI pairs the SM2 algorithm identifier with the encoded point.
			SM2BCKeyPair pair = new SM2BCKeyPair(ECKeyPairGenerator.generateKeyPair());
			key = pair.getBCECPrivateKey();
			sm2Key = pair.getBCECPublicKey();
			spki = new SubjectPublicKeyInfo(SparkAlgorithmIdentifier.SM2_PUBLIC_KEY_ALGORITHM, pair.getSM2BCPublicKey()
					.getEncoded());
		} else {
			KeyPair pair = rsaKeyPair();
			key = pair.getPrivate();
			sm2Key = null;
			spki = SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded());
		}
		// Self-signed: the CA's own name and key are both subject and issuer, and the certificate
		// is marked as a CA.
		cert = issue(name, spki, KeyUsage.keyCertSign | KeyUsage.cRLSign, true);
	}

	/** Issues a certificate with SKI, AKI, key usage and basic constraints. */
	X509Certificate issue(X500Name subject, SubjectPublicKeyInfo subjectKey, int keyUsage, boolean ca) throws Exception {
		BcX509ExtensionUtils utils = new BcX509ExtensionUtils();
		long now = System.currentTimeMillis();
		// Valid from one minute before now, to allow for clock skew, until one day after (86400000
		// ms).
		X509v3CertificateBuilder builder = new X509v3CertificateBuilder(name, BigInteger.valueOf(++serial), new Date(
				now - 60000), new Date(now + 86400000L), subject, subjectKey)
				.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(subjectKey))
				.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(spki))
				.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage))
				.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
		return CertificateConverter.fromBinary(builder.build(signer()).getEncoded());
	}

	/** Issues the certificate for a PKCS#10 request's subject and public key. */
	X509Certificate issue(PKCS10CertificationRequest request, int keyUsage) throws Exception {
		return issue(request.getSubject(), request.getSubjectPublicKeyInfo(), keyUsage, false);
	}

	/** Creates a key pair in the store and imports the certificate issued for its request. */
	ICertificate enrol(CertificateStore store, String cn, int keyUsage) throws Exception {
		String subject = "CN=" + cn + ",O=Test,C=CN";
		// The CA's algorithm decides whether an SM2 or an RSA key is made, and the common name is
		// also the stored alias.
		X509Certificate issued = issue(sm2Key != null ? store.createSM2PKCS10(subject, PIN, cn) : store.createRSAPKCS10(
				subject, PIN, cn), keyUsage);
		store.importCertificate(issued);
		return store.getCertificate(issued);
	}

	private ContentSigner signer() throws Exception {
		if (sm2Key == null) {
			return new JcaContentSignerBuilder("SHA1withRSA").build(key);
		}
		// Each signer() call gets its own buffer, so bytes from different certificates never mix.
		final ByteArrayOutputStream tbs = new ByteArrayOutputStream();
		return new ContentSigner() {
			public AlgorithmIdentifier getAlgorithmIdentifier() {
				return SparkAlgorithmIdentifier.SM3_WITH_SM2_ENCRYPTION_ALGORITHM;
			}

			public OutputStream getOutputStream() {
				return tbs;
			}

			public byte[] getSignature() {
				try {
					SparkSignature signature = SparkSignature.getInstance("ECDSASM2withSM3");
					signature.initSign(key);
					signature.update(tbs.toByteArray());
					// The CA's SM2 public key is passed in for the Z value of the SM3withSM2
					// signature.
					return signature.sign(sm2Key);
				} catch (Exception ex) {
					// getSignature cannot throw checked exceptions, so failures are rethrown
					// unchecked.
					throw new IllegalStateException(ex);
				}
			}
		};
	}

	static KeyPair rsaKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	/** Opens the store on a file; a new path gives a new store instance. */
	static CertificateStore open(File file) throws Exception {
		CertificateStore store = CertificateStore.getInstance(file.getPath());
		store.open();
		return store;
	}

	/** The store's id of a key: hex of the SHA-1 of the subjectPublicKey bits. */
	static String id(SubjectPublicKeyInfo spki) throws Exception {
		return StringConverter.toHexadecimal(MessageDigest.getInstance("SHA-1").digest(
				spki.getPublicKeyData().getBytes()));
	}

	static Set<String> ids(List<ICertificate> certificates) {
		Set<String> ids = new HashSet<String>();
		for (ICertificate certificate : certificates) {
			ids.add(certificate.getID());
		}
		return ids;
	}

	/** Verifies a PKCS#1 signature with the certificate's public key. */
	static boolean verify(ICertificate certificate, byte[] data, byte[] signature) throws Exception {
		// An RSA key is checked with SHA1withRSA; any other algorithm is checked with SM3withSM2.
		SparkSignature verifier = SparkSignature.getInstance(certificate.getAlgorithm().equals("RSA") ? "SHA1withRSA"
				: "ECDSASM2withSM3");
		verifier.initVerify(certificate.getX509Certificate());
		verifier.update(data);
		return verifier.verify(signature);
	}
}
