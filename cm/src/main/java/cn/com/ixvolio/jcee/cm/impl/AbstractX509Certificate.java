/*
 * Wraps a Java X.509 certificate and provides the public-key side of ICertificate, while
 * subclasses supply the private-key operations. setX509Certificate must run first. It stores the
 * certificate and caches the algorithm, key length and key usage masks that getAlgorithm,
 * getKeyLength, hasKeyUsage and encryptImpl read later. Encryption and envelope sealing build a
 * new cipher or generator on each call and rethrow any failure as JCEEException. Name, DN,
 * fingerprint and CA checks read the certificate directly, and callers set the alias and extension
 * map.
 */
package cn.com.ixvolio.jcee.cm.impl;

import cn.com.ixvolio.jcee.cm.exception.InvalidPinException;
import cn.com.ixvolio.jcee.cm.exception.JCEECMException;
import cn.com.ixvolio.jcee.cm.exception.PrivateKeyNotAccessibleException;
import cn.com.ixvolio.jcee.common.impl.SparkCipher;
import cn.com.ixvolio.jcee.common.impl.pkcs7.EnvelopedDataGenerator;
import cn.com.ixvolio.jcee.common.impl.utils.CertificateStandardizedUtil;
import cn.com.ixvolio.jcee.exception.JCEEException;
import cn.com.ixvolio.jcee.utils.MessageDigestUtil;
import cn.com.ixvolio.jcee.utils.StringConverter;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.interfaces.RSAPublicKey;
import java.util.Enumeration;
import java.util.Map;

import org.spongycastle.asn1.ASN1Boolean;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.util.encoders.Base64;

public abstract class AbstractX509Certificate implements ICertificate
{
	/** 证书 */
	protected java.security.cert.X509Certificate x509Certificate;
	/** 证书英文别名 */
	protected String alias;
	/** 私钥是否可访问 */
	protected boolean privateKeyAccessible = false;
	/** 密钥用法 */
	private int[] keyUsage;
	/** 算法 */
	private String algorithm;
	/** 密钥长度 */
	private int keyLength;
	/** 证书扩展 */
	private Map<String, Object> extension;

	/**
	 * 设置证书
	 * 
	 * @param x509Certificate
	 *            - java证书
	 */
	public void setX509Certificate(java.security.cert.X509Certificate x509Certificate)
	{
		this.x509Certificate = x509Certificate;
		// Any public key that is not RSA is recorded as SM2 with a fixed 256-bit length. For RSA
		// the length is the modulus bit length, so a 2048-bit modulus gives 2048.
		this.algorithm = x509Certificate.getPublicKey().getAlgorithm();
		if (algorithm.equals("RSA"))
		{
			RSAPublicKey publicKey = (RSAPublicKey) x509Certificate.getPublicKey();
			keyLength = publicKey.getModulus().bitLength();
		}
		else
		{
			algorithm = "SM2";
			keyLength = 256;
		}
		// Without a key usage extension the flags are null and keyUsage keeps its earlier value,
		// which is null on the first call. In that case every hasKeyUsage check returns false.
		this.parseKeyUsage(this.x509Certificate.getKeyUsage());
	}

	/**
	 * 获取java.security.cert.X509Certificate对象，更多相关功能可自行使用java的API
	 * 
	 * @return java证书
	 */
	@Override
	public java.security.cert.X509Certificate getX509Certificate()
	{
		return x509Certificate;
	}

	/**
	 * 取得Base64字符串格式的证书串
	 * 
	 * @return Base64字符串格式证书串
	 * @exception CertificateEncodingException
	 */
	@Override
	public String toBase64String() throws CertificateEncodingException
	{
		return new String(Base64.encode(x509Certificate.getEncoded()));
	}

	/**
	 * 取得PEM格式的证书串，当前未实现
	 * 
	 * @return null
	 */
	public String toPEMString()
	{
		return null;
	}

	/**
	 * 私钥是否可访问
	 * 
	 * @return true是 false否
	 */
	@Override
	public boolean isPrivateKeyAccessible()
	{
		return privateKeyAccessible;
	}

	/**
	 * 公钥加密
	 * 
	 * @param data
	 *            - 字符串，不可为空
	 * 
	 * @return 加密之后的数据
	 * @throws JCEEException
	 */
	@Override
	public byte[] publicEncrypt(String data) throws JCEEException
	{
		// getBytes uses the platform default charset, so the plaintext bytes depend on the system
		// configuration.
		byte[] bytes = data.getBytes();
		return encryptImpl(bytes);
	}

	/**
	 * 公钥加密
	 * 
	 * @param data
	 *            - 待加密数据，不可为空
	 * 
	 * @return 加密之后的数据
	 * @throws JCEEException
	 */
	@Override
	public byte[] publicEncrypt(byte[] data) throws JCEEException
	{
		return encryptImpl(data);
	}

	@Override
	public byte[] pkcs1Digest(byte[] data, String digestAlgorithm, String pin) throws InvalidPinException, JCEECMException, SignatureException, PrivateKeyNotAccessibleException
	{

		return null;
	}

	@Override
	public byte[] envelopeSeal(byte[] data) throws JCEEException
	{
		try
		{
			EnvelopedDataGenerator edGen = new EnvelopedDataGenerator();

			byte[] envData = edGen.envelopeSeal(data, x509Certificate);
			return envData;
		}
		catch (Exception e)
		{
			throw new JCEEException("数字信封封包失败，错误原因：" + e.getMessage(), e);
		}
	}

	@Override
	public boolean isCA(boolean checkUsage)
	{
		boolean isCA = false;
		try
		{
			if (checkUsage)
			{
				// Index 5 of the Java key usage array is keyCertSign. If the extension is missing
				// the array is null, the access throws, and the catch returns false.
				boolean[] flags = x509Certificate.getKeyUsage();
				if (flags[5])
					isCA = true;
				else
					return false;
			}
			// getExtensionValue returns the basicConstraints value still wrapped in an OCTET
			// STRING, so parsing normally takes the DEROctetString branch. If the extension is
			// missing, parsing fails and the result is false.
			byte[] basicConstraintsBinary = x509Certificate.getExtensionValue("2.5.29.19");
			ASN1Primitive basicConstraints = ASN1Sequence.fromByteArray(basicConstraintsBinary);
			if (basicConstraints instanceof ASN1Sequence)
			{
				ASN1Sequence sequence = (ASN1Sequence) basicConstraints;
				Enumeration enu = sequence.getObjects();
				Object item = null;
				// In a bare sequence, the first boolean or octet string decides the result. A
				// sequence with neither returns isCA, which is true only when the usage check ran
				// and passed.
				while (enu.hasMoreElements())
				{
					item = enu.nextElement();
					if (item instanceof ASN1Boolean)
						return item.equals(ASN1Boolean.TRUE);
					if (item instanceof DEROctetString)
						return checkDEROctetString((DEROctetString) item);
				}
			}
			else if (basicConstraints instanceof DEROctetString)
				return checkDEROctetString((DEROctetString) basicConstraints);
		}
		catch (Exception e)
		{
			isCA = false;
		}
		return isCA;
	}

	public boolean isCA()
	{
		return isCA(true);
	}

	private boolean checkDEROctetString(DEROctetString oct)
	{
		// The octets must hold a DER sequence whose first element is compared with TRUE. An empty
		// sequence throws, and isCA turns that into false.
		ASN1Sequence ca = ASN1Sequence.getInstance(oct.getOctets());
		return ca.getObjectAt(0).equals(ASN1Boolean.TRUE);
	}

	public int[] getKeyUsage()
	{
		return this.keyUsage;
	}

	@Override
	public boolean hasKeyUsage(int[] keyUsages)
	{
		if (this.keyUsage == null)
		{
			return false;
		}
		// Every requested mask must be present, and an empty request returns true once usages are
		// parsed. For example, digitalSignature plus keyEncipherment gives [128,0,32,...], so
		// {128,32} passes and {128,64} fails.
		for (int key : keyUsages)
		{
			if (!hasKeyUsage(key))
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public String getAlgorithm()
	{
		return algorithm;
	}

	@Override
	public int getKeyLength()
	{
		return this.keyLength;
	}

	private boolean hasKeyUsage(int usage)
	{
		if (this.keyUsage == null)
		{
			return false;
		}
		// Compares against the exact masks from parseKeyUsage. Unset slots hold 0, so asking for 0
		// matches whenever any flag is clear.
		for (int k : this.keyUsage)
		{
			if (k == usage)
			{
				return true;
			}
		}
		return false;
	}

	private byte[] encryptImpl(byte[] data) throws JCEEException
	{
		byte[] encryptedData = null;

		try
		{
			SparkCipher sparkCipher = null;
			// Uses SM2 for the SM2 label set in setX509Certificate, and RSA with PKCS#1 padding
			// otherwise. If no certificate was set, the algorithm is null and the resulting
			// exception is wrapped below.
			if (algorithm.equalsIgnoreCase("SM2"))
			{
				sparkCipher = SparkCipher.getInstance("SM2");
			}
			else
			{
				sparkCipher = SparkCipher.getInstance("RSA/None/PKCS1Padding");
			}

			PublicKey publicKey = x509Certificate.getPublicKey();
			sparkCipher.init(1, publicKey);
			sparkCipher.update(data);
			encryptedData = sparkCipher.doFinal();

		}
		catch (Exception e)
		{
			throw new JCEEException("加密数据失败，错误原因：" + e.getMessage(), e);
		}

		return encryptedData;
	}

	/**
	 * 将密钥用法标志位转换为掩码值，未设置的位保持为0
	 */
	private void parseKeyUsage(boolean[] flags)
	{
		if (flags == null)
		{
			return;
		}
		// Slot i holds the mask for bit i of the key usage bit string: bits 0 to 7 map to 128 down
		// to 1, and bit 8 maps to 32768. A flag array shorter than nine entries throws
		// ArrayIndexOutOfBoundsException.
		this.keyUsage = new int[flags.length];
		if (flags[0])
		{
			this.keyUsage[0] = 128;
		}
		if (flags[1])
		{
			this.keyUsage[1] = 64;
		}
		if (flags[2])
		{
			this.keyUsage[2] = 32;
		}
		if (flags[3])
		{
			this.keyUsage[3] = 16;
		}
		if (flags[4])
		{
			this.keyUsage[4] = 8;
		}
		if (flags[5])
		{
			this.keyUsage[5] = 4;
		}
		if (flags[6])
		{
			this.keyUsage[6] = 2;
		}
		if (flags[7])
		{
			this.keyUsage[7] = 1;
		}
		if (flags[8])
		{
			this.keyUsage[8] = 32768;
		}
	}

	@Override
	public String getCertificateName()
	{
		if (x509Certificate == null)
		{
			return null;
		}
		try
		{
			// Rebuilds the subject from the Base64 encoding and reduces it to the common name. An
			// encoding failure prints the stack trace and returns null.
			String subject = CertificateStandardizedUtil.getSubject(toBase64String());
			return getCommonName(subject);
		}
		catch (CertificateEncodingException e)
		{
			e.printStackTrace();
			return null;
		}

	}

	@Override
	public String getSubjectDN() throws CertificateEncodingException
	{
		return CertificateStandardizedUtil.getSubject(x509Certificate);
	}

	@Override
	public String getIssuerDN() throws CertificateEncodingException
	{
		return CertificateStandardizedUtil.getIssuer(x509Certificate);
	}

	@Override
	public String getID()
	{
		return PublicKeyAliasUtil.getAlias(x509Certificate);
	}

	@Override
	public String getAlias()
	{
		return this.alias;
	}

	public void setAlias(String alias)
	{
		this.alias = alias;
	}

	public String getFingerprint(String hashAlgo) throws JCEEException
	{
		String fingerprint = null;

		try
		{
			// The fingerprint is the hex digest of the DER encoding, using the hash named by
			// hashAlgo. Any failure becomes JCEEException.
			byte[] data = x509Certificate.getEncoded();
			fingerprint = StringConverter.toHexadecimal(MessageDigestUtil.digestToBinary(data, hashAlgo));
		}
		catch (Exception e)
		{
			throw new JCEEException("failed to get fingerprint", e);
		}

		return fingerprint;
	}

	@Override
	public BigInteger getSerialNumber()
	{
		return x509Certificate.getSerialNumber();
	}

	/**
	 * 获取证书CN
	 * 
	 * @param subject
	 *            - 证书Subject
	 * @return CN
	 */
	private String getCommonName(String subject)
	{
		String cn = null;
		// "C=CN,O=Org,CN=Alice" gives "Alice", and if there are several CN items the last one
		// wins. With no non-empty CN, the text after the first '=' of the last item is used, so
		// "C=CN,O=Org" gives "Org".
		String[] items = subject.split(",");

		for (String item : items)
		{
			if (item.startsWith("CN="))
			{
				cn = item.substring(3);
			}
		}

		if (cn == null || cn.equals(""))
		{
			String lastRdn = items[items.length - 1];
			cn = lastRdn.substring(lastRdn.indexOf("=") + 1);
		}

		return cn;
	}

	@Override
	public Map<String, Object> getExtension()
	{
		return this.extension;
	}

	public void setExtension(Map<String, Object> extension)
	{
		this.extension = extension;
	}

	public Object getExtensionValue(String key)
	{
		return this.extension == null ? null : this.extension.get(key);
	}

}
