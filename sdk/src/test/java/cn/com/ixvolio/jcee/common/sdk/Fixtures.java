/*
 * Builds, once per JVM in the static initializer, two SM2 and two RSA key pairs and four
 * certificates: per algorithm, a self-signed CA and one user certificate signed with that CA's
 * private key. Each certificate carries subject and authority key identifiers computed by keyId
 * over the SubjectPublicKeyInfo. Certificates are decoded through CertificateConverter, so tests
 * receive the library's own certificate classes. Helpers verify SM2 signatures independently with
 * spongycastle and check that decryption with a wrong key or password is refused.
 */
package cn.com.ixvolio.jcee.common.sdk;

import cn.com.ixvolio.jcee.common.sdk.identifier.SparkAlgorithmIdentifier;
import cn.com.ixvolio.jcee.common.sdk.security.SM2BCKeyPair;
import cn.com.ixvolio.jcee.common.sdk.security.SM2BCKeyPairGenerator;
import cn.com.ixvolio.jcee.common.sdk.utils.CertificateConverter;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.Assert;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.gm.GMNamedCurves;
import org.spongycastle.asn1.x9.X9ECParameters;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.AuthorityKeyIdentifier;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.SubjectKeyIdentifier;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.crypto.params.ECDomainParameters;
import org.spongycastle.crypto.params.ECPublicKeyParameters;
import org.spongycastle.crypto.params.ParametersWithID;
import org.spongycastle.crypto.signers.SM2Signer;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Keys and certificates shared by the tests: an SM2 and an RSA CA, each with one user certificate;
 * key identifiers follow RFC 5280 method 1.
 */
public final class Fixtures {

	/**
	 * SM2_DOMAIN keeps only the curve, base point G and order N from these named parameters, which
	 * is what SM2Signer and the point arithmetic in the tests need.
	 */
	private static final X9ECParameters SM2_CURVE = GMNamedCurves.getByName("sm2p256v1");

	/** The SM2 curve as the standard gives it */
	public static final ECDomainParameters SM2_DOMAIN = new ECDomainParameters(SM2_CURVE.getCurve(),
			SM2_CURVE.getG(), SM2_CURVE.getN());

	public static final SM2BCKeyPair SM2_CA_KEY, SM2_KEY;
	public static final KeyPair RSA_CA_KEY, RSA_KEY;
	public static final X509Certificate SM2_CA, SM2_CERT, RSA_CA, RSA_CERT;

	static {
		try {
			SM2_CA_KEY = SM2BCKeyPairGenerator.generateKeyPair();
			SM2_KEY = SM2BCKeyPairGenerator.generateKeyPair();
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			RSA_CA_KEY = generator.generateKeyPair();
			RSA_KEY = generator.generateKeyPair();
			// Each CA certificate uses the same public key info as subject key and issuer key,
			// which makes it self-signed with equal subject and authority key identifiers.
			SubjectPublicKeyInfo sm2Ca = sm2Info(SM2_CA_KEY), rsaCa = rsaInfo(RSA_CA_KEY);
			// Each sm2Signer call makes a new signer because its buffer is never cleared; reusing
			// one would sign two certificates' bytes together.
			SM2_CA = cert("SM2 CA", sm2Ca, "SM2 CA", sm2Ca, sm2Signer(SM2_CA_KEY));
			SM2_CERT = cert("SM2 User", sm2Info(SM2_KEY), "SM2 CA", sm2Ca, sm2Signer(SM2_CA_KEY));
			ContentSigner rsaSigner = new JcaContentSignerBuilder("SHA1withRSA").build(RSA_CA_KEY.getPrivate());
			RSA_CA = cert("RSA CA", rsaCa, "RSA CA", rsaCa, rsaSigner);
			// Both RSA certificates are signed with the RSA CA's private key, so the user
			// certificate chains to RSA_CA.
			RSA_CERT = cert("RSA User", rsaInfo(RSA_KEY), "RSA CA", rsaCa, rsaSigner);
		} catch (Exception ex) {
			// Any failure becomes an ExceptionInInitializerError, and every later use of the class
			// then fails with NoClassDefFoundError.
			throw new ExceptionInInitializerError(ex);
		}
	}

	public static SubjectPublicKeyInfo sm2Info(SM2BCKeyPair key) {
		// The SM2 public key encoding becomes the BIT STRING under the SM2 public key algorithm
		// identifier, and keyId hashes exactly those bytes.
		return new SubjectPublicKeyInfo(SparkAlgorithmIdentifier.SM2_PUBLIC_KEY_ALGORITHM,
				key.getSM2BCPublicKey().getEncoded());
	}

	private static SubjectPublicKeyInfo rsaInfo(KeyPair key) {
		// The RSA key's X.509 encoding already is a SubjectPublicKeyInfo, so it is parsed rather
		// than built.
		return SubjectPublicKeyInfo.getInstance(key.getPublic().getEncoded());
	}

	/** SHA-1 of the subjectPublicKey bits (RFC 5280 4.2.1.2, method 1) */
	public static byte[] keyId(SubjectPublicKeyInfo info) throws Exception {
		// getBytes gives only the BIT STRING's content, without tag, length or unused-bits byte,
		// and the result is a 20-byte SHA-1 value.
		return MessageDigest.getInstance("SHA-1").digest(info.getPublicKeyData().getBytes());
	}

	/** An SM3withSM2 signer over SparkSignature, the signer's public key giving Z. */
	private static ContentSigner sm2Signer(final SM2BCKeyPair key) {
		return new ContentSigner() {
			// Collects everything the certificate builder writes, the DER of the TBS certificate,
			// so that getSignature can sign it in one call.
			private final ByteArrayOutputStream out = new ByteArrayOutputStream();

			public AlgorithmIdentifier getAlgorithmIdentifier() {
				return SparkAlgorithmIdentifier.SM3_WITH_SM2_ENCRYPTION_ALGORITHM;
			}

			public OutputStream getOutputStream() {
				return out;
			}

			public byte[] getSignature() {
				try {
					SparkSignature signature = SparkSignature.getInstance(SparkAlgorithmIdentifier.ECDSA_SM2_WITH_SM3);
					signature.initSign(key.getBCECPrivateKey());
					// The whole buffer is signed, so a signer gives a correct certificate
					// signature only for the first certificate it serves.
					signature.update(out.toByteArray());
					return signature.sign(key.getSM2BCPublicKey());
				} catch (Exception ex) {
					throw new IllegalStateException(ex);
				}
			}
		};
	}

	private static X509Certificate cert(String subject, SubjectPublicKeyInfo info, String issuer,
			SubjectPublicKeyInfo issuerInfo, ContentSigner signer) throws Exception {
		// Validity runs from 60000 ms (one minute) before now to 86400000 ms (one day) after, so a
		// certificate is valid as soon as it is built.
		long now = System.currentTimeMillis();
		// Issuer and subject names share the C=CN,O=Test prefix and differ only in CN. The serial
		// number is System.nanoTime at build time.
		X509v3CertificateBuilder builder = new X509v3CertificateBuilder(new X500Name("C=CN,O=Test,CN=" + issuer),
				BigInteger.valueOf(System.nanoTime()), new Date(now - 60000), new Date(now + 86400000),
				new X500Name("C=CN,O=Test,CN=" + subject), info);
		builder.addExtension(Extension.subjectKeyIdentifier, false, new SubjectKeyIdentifier(keyId(info)));
		builder.addExtension(Extension.authorityKeyIdentifier, false, new AuthorityKeyIdentifier(keyId(issuerInfo)));
		// Re-decoding the built DER through CertificateConverter gives the library's certificate
		// class instead of spongycastle's holder.
		return CertificateConverter.fromBinary(builder.build(signer).getEncoded());
	}

	/** Verifies an SM2 signature (DER r, s) with spongycastle's SM2Signer. */
	public static boolean sm2Verify(SM2BCKeyPair key, String userID, byte[] message, byte[] signature)
			throws Exception {
		SM2Signer signer = new SM2Signer();
		// The key's encoding is read back as a point on the SM2 curve, so that spongycastle's own
		// SM2Signer can check the signature separately from SparkSignature.
		ECPublicKeyParameters publicKey = new ECPublicKeyParameters(
				SM2_DOMAIN.getCurve().decodePoint(key.getSM2BCPublicKey().getEncoded()), SM2_DOMAIN);
		// false selects verification. ParametersWithID supplies the user ID from which SM2Signer
		// computes Z, so it must match the ID the signer used.
		signer.init(false, new ParametersWithID(publicKey, userID.getBytes()));
		// The signature is a DER SEQUENCE of the two INTEGERs r and s, read in that order.
		ASN1Sequence rs = ASN1Sequence.getInstance(signature);
		return signer.verifySignature(message, ASN1Integer.getInstance(rs.getObjectAt(0)).getValue(),
				ASN1Integer.getInstance(rs.getObjectAt(1)).getValue());
	}

	/** A wrong key or password is refused: the call throws, or (padding may pass by chance) gives other bytes. */
	public static void assertRefused(Class<? extends Exception> type, byte[] original, Callable<byte[]> call)
			throws Exception {
		byte[] result;
		try {
			result = call.call();
		} catch (Exception ex) {
			// An exception of any other type is rethrown and fails the test; one of the expected
			// type counts as a refusal.
			if (!type.isInstance(ex)) {
				throw ex;
			}
			return;
		}
		Assert.assertFalse(Arrays.equals(original, result));
	}
}
