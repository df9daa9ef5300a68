/*
 * Static helpers that build an RSA PublicKey from raw bytes, with an optional provider name, by
 * forwarding to the impl generator.
 */
package cn.com.ixvolio.jcee.common.sdk.key;

import java.security.InvalidKeyException;
import java.security.PublicKey;

public class RSAPublicKeyGenerator {
	public static PublicKey buildPublicKey(final byte[] binaryKeyValue, final String provider) throws InvalidKeyException {
		return cn.com.ixvolio.jcee.common.impl.key.RSAPublicKeyGenerator.buildPublicKey(binaryKeyValue, provider);
	}

	public static PublicKey buildPublicKey(final byte[] binaryKeyValue) throws InvalidKeyException {
		// Passes a null provider on to the two-argument form.
		return buildPublicKey(binaryKeyValue, null);
	}
}
