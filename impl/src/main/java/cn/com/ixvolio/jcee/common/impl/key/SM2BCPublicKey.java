/*
 * An SM2 public key that holds only its curve point and gets curve parameters from the shared SM2
 * helper. The point comes either from another point or from an encoded one. The key's encoding is
 * always the uncompressed point.
 */
package cn.com.ixvolio.jcee.common.impl.key;

import java.security.InvalidKeyException;

import org.spongycastle.jce.interfaces.ECPublicKey;
import org.spongycastle.jce.spec.ECParameterSpec;
import org.spongycastle.math.ec.ECPoint;

/**
 * SM2公钥。编码为未压缩的曲线点 04||X||Y, 即SubjectPublicKeyInfo中subjectPublicKey的内容。
 */
public class SM2BCPublicKey implements ECPublicKey {

	private static final long serialVersionUID = 1L;

	private final ECPoint q;

	/**
	 * @param q
	 *            SM2曲线上的公钥点
	 */
	public SM2BCPublicKey(ECPoint q) {
		// importPoint puts the point on this curve instance, so later arithmetic and comparisons
		// use the same curve; a point from a different curve is rejected.
		this.q = ECDomainParametersHelper.getECDomainParameters().getCurve().importPoint(q);
	}

	/**
	 * @param encoded
	 *            曲线点的编码 04||X||Y
	 * @throws InvalidKeyException
	 *             编码不是SM2曲线上的点
	 */
	public SM2BCPublicKey(byte[] encoded) throws InvalidKeyException {
		try {
			// decodePoint also accepts the compressed forms and rejects points that are not on the
			// curve.
			this.q = ECDomainParametersHelper.getECDomainParameters().getCurve().decodePoint(encoded);
		} catch (RuntimeException ex) {
			// The cause is kept only in the message text and is not chained.
			throw new InvalidKeyException("invalid sm2 public key, cause: " + ex.getMessage());
		}
	}

	public ECPoint getQ() {
		return q;
	}

	public String getAlgorithm() {
		return "SM2";
	}

	public String getFormat() {
		return "RAW";
	}

	public byte[] getEncoded() {
		// Always uncompressed: a 33-byte compressed input to the constructor comes back here as 65
		// bytes.
		return q.getEncoded(false);
	}

	public ECParameterSpec getParams() {
		return ECDomainParametersHelper.getECParameterSpec();
	}

	/**
	 * Returns the same shared named spec as getParams.
	 */
	public ECParameterSpec getParameters() {
		return ECDomainParametersHelper.getECParameterSpec();
	}
}
