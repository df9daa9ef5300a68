/*
 * Wraps a stored certificate record as a certificate object whose signing, decryption and envelope
 * operations are handed to an attached private key. The constructor parses the record's Base64
 * value in one of two ways: as a full certificate when the status is 1, or as a bare public key
 * when it is 0. It then checks that the alias derived from that key equals the record's id, and
 * attaches a PrivateKey only when a private key record is supplied. Each public operation first
 * checks that a private key is attached, then forwards the data and PIN to it. PKCS#7 signing also
 * needs a status 1 record, since only that path stores a certificate.
 */
package cn.com.ixvolio.jcee.cm.impl;

import cn.com.ixvolio.jcee.cm.exception.InvalidPinException;
import cn.com.ixvolio.jcee.cm.exception.JCEECMException;
import cn.com.ixvolio.jcee.cm.exception.PrivateKeyNotAccessibleException;
import cn.com.ixvolio.jcee.common.impl.key.SM2BCPublicKey;
import cn.com.ixvolio.jcee.common.impl.utils.CertificateConverter;
import cn.com.ixvolio.jcee.utils.codec.binary.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.spec.X509EncodedKeySpec;

public class X509Certificate extends AbstractX509Certificate {
	
	private PrivateKey privateKey;
	private X509CertificateEntity entity;
	/**
	 * Copied from the record in the constructor: 1 for a parsed certificate, 0 for a bare public
	 * key; no other value survives construction.
	 */
	private int status;
	
	/**
	 * pkEntity may be null, which leaves the key inaccessible, so every private-key operation
	 * below throws PrivateKeyNotAccessibleException.
	 */
	public X509Certificate(X509CertificateEntity x509Entity, PrivateKeyEntity pkEntity) throws JCEECMException {
		java.security.cert.X509Certificate x509Certificate = null;
		entity = x509Entity;
		alias = x509Entity.getAlias();
		setExtension(x509Entity.getExtension());
		if (x509Entity.getStatus() == 1 ) {
			this.status = 1;
			try { 
				x509Certificate = CertificateConverter.fromBase64(x509Entity.getValue());
				// The alias computed from the certificate's key must equal the stored id; a
				// mismatch means the record's value and id disagree, and construction fails.
				String keyId = PublicKeyAliasUtil.getAlias(x509Certificate);
				if (!keyId.equals(x509Entity.getId())) {
					throw new JCEECMException("invalid key id:" + x509Entity.getId());
				}
				// Only this branch stores a certificate, which pkcs7Impl later passes on to the
				// private key.
				this.setX509Certificate(x509Certificate);
				if (pkEntity != null) {
					this.privateKeyAccessible = true;
					this.privateKey = new PrivateKey(x509Certificate, pkEntity.getValue(), pkEntity.getLastUpdateTime());
				}
			} catch (CertificateException ex) {
				throw new JCEECMException(ex);
			}
		}
		else {
			if( x509Entity.getStatus() == 0) {
				this.status = 0;
				// Status 0 records hold a Base64 encoded public key rather than a certificate, so
				// no certificate is set and pkcs7 refuses to run later.
				PublicKey publicKey = derivePublicKey(Base64.decodeBase64(x509Entity.getValue()));
				String keyId = PublicKeyAliasUtil.getAlias(publicKey);
				if (!keyId.equals(x509Entity.getId())) {
					throw new JCEECMException("invalid key id:" + x509Entity.getId());
				}
				if (pkEntity != null) {
					this.privateKeyAccessible = true;
					// Here the private key is built from the public key instead of from a
					// certificate.
					this.privateKey = new PrivateKey(publicKey, pkEntity.getValue(), pkEntity.getLastUpdateTime());
				}
			}
			else {
				// Any status other than 0 or 1 is rejected before any key is parsed.
				throw new JCEECMException("X509CertificateEntity is not a Certificate Entity");
			}
		}
	}
	
	@Override
	public byte[] pkcs1(String data, String pin) throws InvalidPinException, SignatureException,
			PrivateKeyNotAccessibleException, JCEECMException {
		// getBytes uses the platform default charset, so the same string can give different signed
		// bytes on JVMs with different defaults.
		return pkcs1Impl(data.getBytes(), pin);
	}

	@Override
	public byte[] pkcs1Digest(byte[] data, String algorithm, String pin) throws InvalidPinException, JCEECMException, SignatureException, PrivateKeyNotAccessibleException {
		if (isPrivateKeyAccessible()) {
			return getPrivateKey().digestSign(data, algorithm, pin);
		}
		throw new PrivateKeyNotAccessibleException();
	}

	@Override
	public byte[] pkcs1(byte[] data, String pin) throws InvalidPinException, SignatureException,
			PrivateKeyNotAccessibleException, JCEECMException {
		return pkcs1Impl(data, pin);
	}

	@Override
	public byte[] pkcs7(String data, boolean attach, String pin) throws InvalidPinException, SignatureException,
			PrivateKeyNotAccessibleException, JCEECMException {
		return pkcs7Impl(data.getBytes(), attach, pin);
	}

	@Override
	public byte[] pkcs7(byte[] data, boolean attach, String pin) throws InvalidPinException, SignatureException,
			PrivateKeyNotAccessibleException, JCEECMException {
		return pkcs7Impl(data, attach, pin);
	}
 
	@Override
	public byte[] privateDecrypt(String data, String pin) throws InvalidPinException,
			PrivateKeyNotAccessibleException, JCEECMException  {
		// Unlike the String signing overloads, this String is Base64 decoded rather than converted
		// with getBytes.
		return decryptImpl(Base64.decodeBase64(data), pin);
	}

	@Override
	public byte[] privateDecrypt(byte[] data, String pin) throws InvalidPinException,
			PrivateKeyNotAccessibleException, JCEECMException {
		return decryptImpl(data, pin);
	}

	@Override
	public byte[] privateEncrypt(byte[] data, String pin, String algorithm) throws InvalidPinException,
			PrivateKeyNotAccessibleException, JCEECMException {
		if (!this.isPrivateKeyAccessible()) {
			throw new PrivateKeyNotAccessibleException();
		}
		return getPrivateKey().encrypt(data, pin, algorithm);
	}

	@Override
	public byte[] envelopeOpen(byte[] data, String pin) throws PrivateKeyNotAccessibleException, JCEECMException,
			InvalidPinException {
		if (!this.isPrivateKeyAccessible()) {
			throw new PrivateKeyNotAccessibleException();
		}
		return getPrivateKey().envelopeOpen(data, pin);
	}

	@Override
	public boolean verifyPin(String pin) throws PrivateKeyNotAccessibleException {
		if (!this.isPrivateKeyAccessible()) {
			throw new PrivateKeyNotAccessibleException();
		}
		return getPrivateKey().verifyPin(pin);
	}

	@Override
	public boolean isConnected() {
		// Always reports connected; no device or session is checked.
		return true;
	}

	@Override
	public IPrivateKey getPrivateKey() {
		return this.privateKey;
	}
	
	@Override
	public int getStatus() {
		return this.status;
	}

	public X509CertificateEntity getX509CertificateEntity() {
		return entity;
	}
	
	private byte[] pkcs7Impl(byte[] data, boolean isAttached, String pin) throws InvalidPinException, SignatureException,
	PrivateKeyNotAccessibleException, JCEECMException {
		// Reads the status from the entity; the constructor copied the same value into status.
		if (entity.getStatus() == 0) {
			throw new JCEECMException("pkcs7 will not work until a certificate imported");
		}
		
		if (!this.isPrivateKeyAccessible()) {
			throw new PrivateKeyNotAccessibleException();
		}
		// Passes the certificate stored by the constructor, which exists only for status 1
		// records, hence the check above.
		return getPrivateKey().pkcs7Sign(data, isAttached, pin, x509Certificate, null);
	}
	
	private byte[] decryptImpl(byte[] data, String pin) throws InvalidPinException,
	PrivateKeyNotAccessibleException, JCEECMException {
		if (!this.isPrivateKeyAccessible()) {
			throw new PrivateKeyNotAccessibleException();
		}
		return getPrivateKey().decrypt(data, pin);
	}
	
	private byte[] pkcs1Impl(byte[] data, String pin) throws InvalidPinException,
	SignatureException, PrivateKeyNotAccessibleException, JCEECMException {
		if (!this.isPrivateKeyAccessible()) {
			throw new PrivateKeyNotAccessibleException();
		}
		return getPrivateKey().sign(data, pin);
	}
	
	/**
	 * Reads data as a DER encoded X.509 SubjectPublicKeyInfo for RSA first; any failure there
	 * moves on to SM2 parsing, and only an InvalidKeyException from SM2 is turned into
	 * JCEECMException.
	 */
	private PublicKey derivePublicKey(byte[] data) throws JCEECMException {
		PublicKey publicKey = null;
		try {
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(data);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			publicKey = keyFactory.generatePublic(keySpec);
		} catch (Exception e) {
			// not an RSA key, fall back to SM2
			try {
				publicKey = new SM2BCPublicKey(data);
			} catch (InvalidKeyException e1) {
				throw new JCEECMException("failed to derive public key");
			}
		}
		return publicKey;
	}
}
