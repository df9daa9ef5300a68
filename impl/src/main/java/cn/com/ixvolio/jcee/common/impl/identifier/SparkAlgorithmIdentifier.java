/*
 * Keeps fixed algorithm identifiers for SM3withSM2 signatures and SM2 public keys, and a table
 * from algorithm OIDs to the names used elsewhere. getAlgorithmName looks up an OID exactly, and
 * hasAlgorithm searches the names ignoring case. The table is filled once when the class loads and
 * is only read after that.
 */
package cn.com.ixvolio.jcee.common.impl.identifier;

import java.util.HashMap;
import java.util.Map;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.DERNull;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;

/**
 * 算法标识及算法OID与算法名称的对应关系。
 */
public class SparkAlgorithmIdentifier {

	/**
	 * Carries an explicit NULL as its parameters.
	 */
	public static final AlgorithmIdentifier SM3_WITH_SM2_ENCRYPTION_ALGORITHM = new AlgorithmIdentifier(
			new ASN1ObjectIdentifier("1.2.156.10197.1.501"), DERNull.INSTANCE);

	/**
	 * The parameters are the OID this table names SM2, not NULL.
	 */
	public static final AlgorithmIdentifier SM2_PUBLIC_KEY_ALGORITHM = new AlgorithmIdentifier(
			new ASN1ObjectIdentifier("1.2.840.10045.2.1"), new ASN1ObjectIdentifier("1.2.156.10197.1.301"));

	/**
	 * Holds both signature and digest names, so a lookup does not say which kind of algorithm an
	 * OID is.
	 */
	private static final Map<String, String> ALGORITHM_NAMES = new HashMap<String, String>();

	static {
		// Every name in this table is distinct, so each name matches exactly one OID.
		ALGORITHM_NAMES.put("1.2.840.10040.4.3", "SHA1withDSA");
		ALGORITHM_NAMES.put("1.2.840.113549.1.1.5", "SHA1withRSA");
		ALGORITHM_NAMES.put("1.2.840.113549.1.1.11", "SHA256withRSA");
		ALGORITHM_NAMES.put("1.2.840.113549.1.1.12", "SHA384withRSA");
		ALGORITHM_NAMES.put("1.2.840.113549.1.1.13", "SHA512withRSA");
		ALGORITHM_NAMES.put("1.2.840.113549.1.1.4", "MD5withRSA");
		ALGORITHM_NAMES.put("1.2.156.10197.1.501", "ECDSASM2withSM3");
		ALGORITHM_NAMES.put("2.16.840.1.101.3.4.2.1", "SHA256");
		ALGORITHM_NAMES.put("2.16.840.1.101.3.4.2.2", "SHA384");
		ALGORITHM_NAMES.put("2.16.840.1.101.3.4.2.3", "SHA512");
		ALGORITHM_NAMES.put("1.3.14.3.2.26", "SHA1");
		ALGORITHM_NAMES.put("1.2.840.113549.2.5", "MD5");
		ALGORITHM_NAMES.put("1.2.156.10197.1.401", "SM3");
		ALGORITHM_NAMES.put("1.2.840.113549.1.1.1", "RSA");
		ALGORITHM_NAMES.put("1.2.840.10040.4.1", "DSA");
		ALGORITHM_NAMES.put("1.2.156.10197.1.301", "SM2");
		ALGORITHM_NAMES.put("1.2.156.10197.1.102", "SM1");
	}

	/**
	 * @param algName
	 *            算法名称, 不区分大小写
	 * @return 是否支持该算法
	 */
	public static boolean hasAlgorithm(String algName) {
		// Scans the values one by one, ignoring case, so "sm3" matches "SM3". A null name never
		// matches and returns false.
		for (String name : ALGORITHM_NAMES.values()) {
			if (name.equalsIgnoreCase(algName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param algOID
	 *            算法OID
	 * @return 算法名称, 未知的OID返回null
	 */
	public static String getAlgorithmName(String algOID) {
		// Keys must match exactly as dotted OID strings; passing a name such as "SM3" returns
		// null.
		return ALGORITHM_NAMES.get(algOID);
	}
}
