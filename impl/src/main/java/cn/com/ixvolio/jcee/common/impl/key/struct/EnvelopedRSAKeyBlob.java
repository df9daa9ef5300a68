package cn.com.ixvolio.jcee.common.impl.key.struct;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.ASN1Sequence;

/**
 * RSA数字信封保护的私钥: 私钥(PKCS#8 DER编码)以对称密钥加密, 对称密钥以RSA公钥加密(PKCS#1 v1.5)。
 * 对称算法1025为SGD_SM4_ECB(PKCS#7填充)。
 * <p>
 * DER编码:
 * 
 * <pre>
 * EnvelopedRSAKeyBlob ::= SEQUENCE {
 *     version       INTEGER,
 *     symmAlgID     INTEGER,        -- 1025
 *     wrappedKey    OCTET STRING,   -- RSA加密的对称密钥
 *     encryptedData OCTET STRING }  -- 对称算法加密的私钥
 * </pre>
 * 
 * 二进制编码(ULONG为4字节小端整数):
 * 
 * <pre>
 * ULONG Version; ULONG ulSymmAlgID; ULONG WrappedKeyLen; BYTE WrappedKey[WrappedKeyLen];
 * ULONG EncryptedDataLen; BYTE EncryptedData[EncryptedDataLen];
 * </pre>
 */
public class EnvelopedRSAKeyBlob {

	private final int symmAlgID;

	private final byte[] wrappedKey;

	private final byte[] encryptedData;

	private EnvelopedRSAKeyBlob(int symmAlgID, byte[] wrappedKey, byte[] encryptedData) {
		this.symmAlgID = symmAlgID;
		this.wrappedKey = wrappedKey;
		this.encryptedData = encryptedData;
	}

	/**
	 * @param o
	 *            DER编码解析出的ASN1Sequence, 或二进制编码的byte[]
	 */
	public static EnvelopedRSAKeyBlob getInstance(Object o) {
		if (o instanceof byte[]) {
			ByteBuffer buffer = ByteBuffer.wrap((byte[]) o).order(ByteOrder.LITTLE_ENDIAN);
			// Version is read only to advance the buffer. Its value is not checked or kept.
			buffer.getInt(); // Version
			int symmAlgID = buffer.getInt();
			// Both lengths come from the data. read rejects a negative length or one past the end
			// with IllegalArgumentException. A header that is too short already fails at getInt
			// with BufferUnderflowException.
			byte[] wrappedKey = EnvelopedSM2KeyBlob.read(buffer, buffer.getInt());
			return new EnvelopedRSAKeyBlob(symmAlgID, wrappedKey, EnvelopedSM2KeyBlob.read(buffer, buffer.getInt()));
		}
		ASN1Sequence sequence = ASN1Sequence.getInstance(o);
		// Element 0, the version, is not read. Indexes 1 to 3 hold symmAlgID, wrappedKey and
		// encryptedData.
		return new EnvelopedRSAKeyBlob(ASN1Integer.getInstance(sequence.getObjectAt(1)).getValue().intValue(),
				ASN1OctetString.getInstance(sequence.getObjectAt(2)).getOctets(), ASN1OctetString.getInstance(
						sequence.getObjectAt(3)).getOctets());
	}

	/**
	 * @return RSA加密的对称密钥
	 */
	public byte[] getWrappedKey() {
		return wrappedKey;
	}

	/**
	 * @return 对称算法加密的私钥
	 */
	public byte[] getEncryptedData() {
		return encryptedData;
	}

	public int getSymmAlgID() {
		return symmAlgID;
	}
}
