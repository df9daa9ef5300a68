/*
 * Builds SM2 or RSA key pairs with X.509 certificates for the tests, either self-signed or issued
 * by another Party, and signs and verifies through SparkSignature. party() generates the key and
 * picks the issuer. It then builds the certificate with subject and authority key identifiers and
 * signs it through the issuer's Party.signer(), which for SM2 goes through sm2Signer to sign(). A
 * static serial counter is shared by all certificates made in one run. runMain captures what
 * another class's main prints.
 */
package cn.com.ixvolio.jcee.common.impl;

import cn.com.ixvolio.jcee.common.impl.identifier.SparkAlgorithmIdentifier;
import cn.com.ixvolio.jcee.common.impl.key.SM2BCPublicKey;
import cn.com.ixvolio.jcee.common.impl.security.ECKeyPairGenerator;
import cn.com.ixvolio.jcee.common.impl.security.SM2BCKeyPair;
import cn.com.ixvolio.jcee.common.impl.utils.CertificateConverter;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.bc.BcX509ExtensionUtils;
import org.spongycastle.jce.interfaces.ECPublicKey;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Keys and certificates made for the tests: an SM2 or RSA key with a certificate issued by another
 * party or by itself. SKI and AKI are spongycastle's SHA-1 of the subjectPublicKey bits.
 */
public final class Fixtures {

	/** The self-signed SM2 certificate CN=pcs_svs_sm2 of PrivilegeInfoContent.main */
	public static final String LOCAL_CERT = "MIIBrDCCAVGgAwIBAgIJANjT+13BZV7vMAoGCCqBHM9VAYN1MDIxCzAJBgNVBAYT"
			+ "AkNOMQ0wCwYDVQQKDARTWUFOMRQwEgYDVQQDDAtwY3Nfc3ZzX3NtMjAeFw0xOTA0"
			+ "MDkwNjQzMzRaFw0yOTA0MDYwNjQzMzRaMDIxCzAJBgNVBAYTAkNOMQ0wCwYDVQQK"
			+ "DARTWUFOMRQwEgYDVQQDDAtwY3Nfc3ZzX3NtMjBZMBMGByqGSM49AgEGCCqBHM9V"
			+ "AYItA0IABGZLwIC/GTMJJCs6g4puNwvQQhr5gp3iex+rH0NOz4dGrPgp+9ShqEjK"
			+ "fL2oLjvk88UK9az17C3hoin8m3si7W6jUDBOMB0GA1UdDgQWBBRgxCQn/77lhQWR"
			+ "KWFXYXnEFATLNzAfBgNVHSMEGDAWgBRgxCQn/77lhQWRKWFXYXnEFATLNzAMBgNV"
			+ "HRMEBTADAQH/MAoGCCqBHM9VAYN1A0kAMEYCIQDzZEX79jq0LNhNF8SgrciSv+LV"
			+ "X9oYSv47pxobc9jU9AIhAN/XsY2Avva6FKmS8xOjC2rQRdIGEEoDYKkOZygHEVQv";

	/**
	 * Incremented for each certificate, so the certificates from one run get distinct serial
	 * numbers starting at 1.
	 */
	private static long serial = 1;

	/** A key pair with its certificate. For SM2, pub is an SM2BCPublicKey and sm2 holds all views. */
	public static final class Party {
		public final String name;
		public final SM2BCKeyPair sm2;
		public final PublicKey pub;
		public final PrivateKey priv;
		/**
		 * Not final because party() sets it after construction, once the certificate is signed.
		 */
		public X509Certificate cert;

		Party(String name, SM2BCKeyPair sm2, PublicKey pub, PrivateKey priv) {
			this.name = name;
			this.sm2 = sm2;
			this.pub = pub;
			this.priv = priv;
		}

		public ContentSigner signer() throws Exception {
			// An RSA party signs with SHA1withRSA. An SM2 party signs with SM3withSM2 through
			// SparkSignature and passes its SM2 public key.
			return sm2 == null ? new JcaContentSignerBuilder("SHA1withRSA").build(priv)
					: sm2Signer(priv, sm2.getSM2BCPublicKey());
		}
	}

	/**
	 * @param sm2 SM2 key if true, RSA key otherwise
	 * @param issuer null for a self-signed certificate
	 */
	public static Party party(boolean sm2, String cn, Party issuer) throws Exception {
		Party p;
		if (sm2) {
			SM2BCKeyPair kp = new SM2BCKeyPair(ECKeyPairGenerator.generateKeyPair());
			p = new Party("C=CN,O=Test,CN=" + cn, kp, kp.getSM2BCPublicKey(), kp.getBCECPrivateKey());
		} else {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(1024);
			KeyPair kp = g.generateKeyPair();
			p = new Party("C=CN,O=Test,CN=" + cn, null, kp.getPublic(), kp.getPrivate());
		}
		// With no issuer the party signs its own certificate, so the issuer name equals the
		// subject name and the authority key identifier equals the subject key identifier.
		Party by = issuer == null ? p : issuer;
		BcX509ExtensionUtils ext = new BcX509ExtensionUtils();
		long now = System.currentTimeMillis();
		// Validity runs from one hour ago to 365 days ahead. The long suffix stops 86400000 * 365
		// = 31,536,000,000 from overflowing int.
		X509v3CertificateBuilder b = new X509v3CertificateBuilder(new X500Name(by.name),
				BigInteger.valueOf(serial++), new Date(now - 3600000L), new Date(now + 86400000L * 365),
				new X500Name(p.name), spki(p.pub));
		b.addExtension(Extension.subjectKeyIdentifier, false, ext.createSubjectKeyIdentifier(spki(p.pub)));
		b.addExtension(Extension.authorityKeyIdentifier, false, ext.createAuthorityKeyIdentifier(spki(by.pub)));
		// The signed certificate holder is turned into an X509Certificate by parsing its DER
		// encoding with CertificateConverter.
		p.cert = CertificateConverter.fromBinary(b.build(by.signer()).getEncoded());
		return p;
	}

	public static SubjectPublicKeyInfo spki(PublicKey key) {
		// The encoding of an SM2BCPublicKey is taken as the bare key bits and wrapped with the SM2
		// algorithm identifier. The encoding of any other key is parsed as a complete
		// SubjectPublicKeyInfo.
		return key instanceof SM2BCPublicKey
				? new SubjectPublicKeyInfo(SparkAlgorithmIdentifier.SM2_PUBLIC_KEY_ALGORITHM, key.getEncoded())
				: SubjectPublicKeyInfo.getInstance(key.getEncoded());
	}

	/** SM3withSM2 over what is written to it, through SparkSignature */
	public static ContentSigner sm2Signer(final PrivateKey priv, final ECPublicKey pub) {
		return new ContentSigner() {
			// Collects everything the certificate or request builder writes. The buffer is never
			// reset, so the signature covers every byte written since creation.
			private final ByteArrayOutputStream out = new ByteArrayOutputStream();

			public AlgorithmIdentifier getAlgorithmIdentifier() {
				return SparkAlgorithmIdentifier.SM3_WITH_SM2_ENCRYPTION_ALGORITHM;
			}

			public OutputStream getOutputStream() {
				return out;
			}

			public byte[] getSignature() {
				// Signs all collected bytes at once with the key pair given to sm2Signer.
				return sign(priv, pub, out.toByteArray());
			}
		};
	}

	public static byte[] sign(PrivateKey priv, ECPublicKey pub, byte[] data) {
		try {
			// A null public key selects SHA1withRSA. Otherwise the SM2 algorithm is used, and the
			// given public key is passed to sign.
			SparkSignature s = SparkSignature.getInstance(pub == null ? "SHA1withRSA" : "ECDSASM2withSM3");
			s.initSign(priv);
			s.update(data);
			return pub == null ? s.sign() : s.sign(pub);
		} catch (Exception e) {
			// Checked failures become IllegalStateException, so ContentSigner.getSignature and the
			// request callbacks can call this without a throws clause.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Unlike sign, failures propagate as checked exceptions, and false means the signature did not
	 * match the data.
	 */
	public static boolean verify(String algorithm, PublicKey pub, byte[] data, byte[] signature) throws Exception {
		SparkSignature s = SparkSignature.getInstance(algorithm);
		s.initVerify(pub);
		s.update(data);
		return s.verify(signature);
	}

	/** Runs the main method of a class and returns what it printed. */
	public static String runMain(Class<?> c) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Output is captured as UTF-8 with autoflush and decoded with the same charset at the end,
		// so non-ASCII text survives.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			// The cast to Object passes the empty array as main's single argument instead of
			// spreading it as varargs. The method is static, so the target is null.
			c.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
		} finally {
			// Restored in finally, so a main that throws does not leave System.out redirected for
			// later tests.
			System.setOut(old);
		}
		return out.toString("UTF-8");
	}
}
