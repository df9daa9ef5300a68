/*
 * Holds algorithm-name and OID string constants, prebuilt Spongycastle AlgorithmIdentifier values,
 * and two static lookups forwarded to the impl-package SparkAlgorithmIdentifier. hasAlgorithm
 * checks a name, and getAlgorithmName maps an OID string to a name. The name constants use the JCA
 * digest-with-key form, for example SHA256withRSA.
 */
package cn.com.ixvolio.jcee.common.sdk.identifier;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.DERNull;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;

public class SparkAlgorithmIdentifier {
	public static boolean hasAlgorithm(String algName) {
		return cn.com.ixvolio.jcee.common.impl.identifier.SparkAlgorithmIdentifier.hasAlgorithm(algName);
	}

	public static String getAlgorithmName(String algOID) {
		return cn.com.ixvolio.jcee.common.impl.identifier.SparkAlgorithmIdentifier.getAlgorithmName(algOID);
	}

	public static final String SHA1_WITH_DSA = "SHA1withDSA";

	public static final String SHA1_WITH_RSA = "SHA1withRSA";

	public static final String SHA256_WITH_RSA = "SHA256withRSA";

	public static final String SHA384_WITH_RSA = "SHA384withRSA";

	public static final String SHA512_WITH_RSA = "SHA512withRSA";

	public static final String MD5_WITH_RSA = "MD5withRSA";

	public static final String ECDSA_SM2_WITH_SM3 = "ECDSASM2withSM3";

	public static final String SHA256_ALGORITHM_OID = "2.16.840.1.101.3.4.2.1";

	public static final String SHA384_ALGORITHM_OID = "2.16.840.1.101.3.4.2.2";

	public static final String SHA512_ALGORITHM_OID = "2.16.840.1.101.3.4.2.3";

	public static final String SHA1_ALGORITHM_OID = "1.3.14.3.2.26";

	public static final String MD5_ALGORITHM_OID = "1.2.840.113549.2.5";

	public static final String RSA_ALGORITHM_OID = "1.2.840.113549.1.1.1";

	public static final String DSA_ALGORITHM_OID = "1.2.840.10040.4.1";

	public static final String SHA1_WITH_RSA_ENCRYPTION_ALGORITHM_OID = "1.2.840.113549.1.1.5";

	public static final String MD5_WITH_RSA_ENCRYPTION_ALGORITHM_OID = "1.2.840.113549.1.1.4";

	public static final String SHA1_WITH_DSA_ENCRYPTION_ALGORITHM_OID = "1.2.840.10040.4.3";

	public static final String SM1_ALGORITHM_OID = "1.2.156.10197.1.102";

	public static final String SM2_ALGORITHM_OID = "1.2.156.10197.1.301";

	public static final String SM2_ALGORITHM_IN_PKCS7_OID = "1.2.156.10197.1.301.1";

	public static final String SM3_ALGORITHM_OID = "1.2.156.10197.1.401";

	public static final String EC_PUBLIC_KEY_OID = "1.2.840.10045.2.1";

	/**
	 * This is the same string as SM3_WITH_SM2_ENCRYPTION_ALGORITHM_OID, so either constant matches
	 * the same OID.
	 */
	public static final String SM2_SIGNATURE_ALGORITHM_OID = "1.2.156.10197.1.501";

	public static final String SM3_WITH_SM2_ENCRYPTION_ALGORITHM_OID = "1.2.156.10197.1.501";

	/**
	 * Parameters are encoded as an explicit ASN.1 NULL, unlike SM1_SYM_ALGORITHM and
	 * SM3_HASH_ALGORITHM, whose parameters field is absent. Byte comparisons of encodings will see
	 * the difference.
	 */
	public static final AlgorithmIdentifier SM3_WITH_SM2_ENCRYPTION_ALGORITHM = new AlgorithmIdentifier(new ASN1ObjectIdentifier(SM3_WITH_SM2_ENCRYPTION_ALGORITHM_OID), DERNull.INSTANCE);
	/**
	 * The algorithm is the EC public key OID and the parameter is the SM2 OID, which is how a
	 * named curve is carried in a public key algorithm identifier.
	 */
	public static final AlgorithmIdentifier SM2_PUBLIC_KEY_ALGORITHM = new AlgorithmIdentifier(new ASN1ObjectIdentifier(EC_PUBLIC_KEY_OID), new ASN1ObjectIdentifier(SM2_ALGORITHM_OID));
	/**
	 * The single-argument form leaves parameters out of the encoding entirely.
	 */
	public static final AlgorithmIdentifier SM1_SYM_ALGORITHM = new AlgorithmIdentifier(new ASN1ObjectIdentifier(SM1_ALGORITHM_OID));
	public static final AlgorithmIdentifier SM3_HASH_ALGORITHM = new AlgorithmIdentifier(new ASN1ObjectIdentifier(SM3_ALGORITHM_OID));
}
