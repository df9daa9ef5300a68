/*
 * Seals data for an RSA recipient and for an SM2 recipient with one EnvelopedDataGenerator and
 * opens each with the matching private key. Opening with the CA key of the same algorithm must be
 * refused with a CMSException.
 */
package cn.com.ixvolio.jcee.common.sdk.pkcs7;

import static org.junit.Assert.assertArrayEquals;

import cn.com.ixvolio.jcee.common.sdk.Fixtures;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.junit.Test;
import org.spongycastle.cms.CMSException;

public class EnvelopedDataGeneratorTest {

	@Test
	public void sealsForRsaAndSm2Recipients() throws Exception {
		final byte[] data = "enveloped content".getBytes();
		X509Certificate[] recipients = { Fixtures.RSA_CERT, Fixtures.SM2_CERT };
		PrivateKey[] keys = { Fixtures.RSA_KEY.getPrivate(), Fixtures.SM2_KEY.getBCECPrivateKey() };
		final PrivateKey[] wrongKeys = { Fixtures.RSA_CA_KEY.getPrivate(), Fixtures.SM2_CA_KEY.getBCECPrivateKey() };
		final EnvelopedDataGenerator generator = new EnvelopedDataGenerator();
		for (int i = 0; i < 2; i++) {
			final byte[] sealed = generator.envelopeSeal(data, recipients[i]);
			assertArrayEquals(data, generator.envelopeOpen(sealed, keys[i]));
			// Copied into a final local because the lambda below cannot capture the changing index
			// i.
			final PrivateKey wrong = wrongKeys[i];
			Fixtures.assertRefused(CMSException.class, data, () -> generator.envelopeOpen(sealed, wrong));
		}
	}
}
