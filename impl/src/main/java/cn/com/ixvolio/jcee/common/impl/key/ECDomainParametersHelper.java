/*
 * Builds the sm2p256v1 curve parameters once when the class loads and returns the same shared
 * objects to every caller. The low-level ECDomainParameters and the named ECParameterSpec come
 * from one X9ECParameters, so both use the same curve, base point, order and cofactor.
 */
package cn.com.ixvolio.jcee.common.impl.key;

import org.spongycastle.asn1.gm.GMNamedCurves;
import org.spongycastle.asn1.x9.X9ECParameters;
import org.spongycastle.crypto.params.ECDomainParameters;
import org.spongycastle.jce.spec.ECNamedCurveParameterSpec;
import org.spongycastle.jce.spec.ECParameterSpec;
import org.spongycastle.math.ec.ECPoint;

/**
 * SM2椭圆曲线(sm2p256v1)的域参数。
 */
public final class ECDomainParametersHelper {

	private static final String CURVE_NAME = "sm2p256v1";

	/**
	 * Loaded once when the class initializes; every method below reads from these fields.
	 */
	private static final X9ECParameters SM2_CURVE = GMNamedCurves.getByName(CURVE_NAME);

	private static final ECDomainParameters DOMAIN_PARAMETERS = new ECDomainParameters(
			SM2_CURVE.getCurve(), SM2_CURVE.getG(), SM2_CURVE.getN(), SM2_CURVE.getH());

	/**
	 * Named rather than explicit, so keys built with it carry the curve's identity instead of
	 * listing all its parameters.
	 */
	private static final ECParameterSpec PARAMETER_SPEC = new ECNamedCurveParameterSpec(
			CURVE_NAME, SM2_CURVE.getCurve(), SM2_CURVE.getG(), SM2_CURVE.getN(), SM2_CURVE.getH());

	public static ECDomainParameters getECDomainParameters() {
		return DOMAIN_PARAMETERS;
	}

	/**
	 * @return 基点G
	 */
	public static ECPoint getECPointG() {
		// Taken from the domain parameters, so this is the same point object used in calculations
		// with them.
		return DOMAIN_PARAMETERS.getG();
	}

	/**
	 * @return 以曲线名称标识的参数, 私钥和公钥编码时写入曲线OID 1.2.156.10197.1.301
	 */
	public static ECParameterSpec getECParameterSpec() {
		return PARAMETER_SPEC;
	}
}
