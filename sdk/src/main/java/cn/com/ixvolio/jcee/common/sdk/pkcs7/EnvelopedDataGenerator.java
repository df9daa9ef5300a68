/*
 * Seals data into a PKCS#7 enveloped message for a recipient certificate and opens such a message
 * with the matching private key.
 */
package cn.com.ixvolio.jcee.common.sdk.pkcs7;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.spongycastle.cms.CMSException;

public class EnvelopedDataGenerator {
	public byte[] envelopeSeal(final byte[] data, final X509Certificate x509Certificate) throws CMSException, IOException, CertificateEncodingException {
		// Each call, seal or open, builds a new impl generator, so the two operations share no
		// state and an instance of this class holds none.
		return new cn.com.ixvolio.jcee.common.impl.pkcs7.EnvelopedDataGenerator().envelopeSeal(data, x509Certificate);
	}

	public byte[] envelopeOpen(final byte[] envelopedData, final PrivateKey privateKey) throws CMSException, IOException {
		return new cn.com.ixvolio.jcee.common.impl.pkcs7.EnvelopedDataGenerator().envelopeOpen(envelopedData, privateKey);
	}
}
