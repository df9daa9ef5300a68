/*
 * Static helpers that build an RSA PrivateKey from Base64 text or raw bytes, with an optional
 * provider name, by forwarding to the impl generator.
 */
package cn.com.ixvolio.jcee.common.sdk.key;

import java.security.InvalidKeyException;
import java.security.PrivateKey;

import org.spongycastle.util.encoders.Base64;

public class RSAPrivateKeyGenerator {
	/**
	 * The text goes through the spongycastle Base64 decoder first, then to the impl one-argument
	 * overload, not to the provider-taking overload in this class.
	 */
	public static PrivateKey buildPrivateKey(final String base64KeyValue) throws InvalidKeyException {
		return cn.com.ixvolio.jcee.common.impl.key.RSAPrivateKeyGenerator.buildPrivateKey(Base64.decode(base64KeyValue));
	}

	public static PrivateKey buildPrivateKey(final byte[] binaryKeyValue, final String provider) throws InvalidKeyException {
		return cn.com.ixvolio.jcee.common.impl.key.RSAPrivateKeyGenerator.buildPrivateKey(binaryKeyValue, provider);
	}

	public static PrivateKey buildPrivateKey(final byte[] binaryKeyValue) throws InvalidKeyException {
		// Passes a null provider, so the byte-only form follows whatever path the impl takes when
		// no provider is named.
		return buildPrivateKey(binaryKeyValue, null);
	}
}
