/*
 * Builds the PKCS#8 structure once, from a spongycastle private key and its matching public key,
 * and returns it from toASN1Primitive. The curve OID and the uncompressed public point are stored
 * inside the inner SEC1 structure.
 */
package cn.com.ixvolio.jcee.common.impl.asn1;

import cn.com.ixvolio.jcee.common.impl.identifier.SparkAlgorithmIdentifier;
import cn.com.ixvolio.jcee.common.impl.key.ECDomainParametersHelper;

import java.io.IOException;

import org.spongycastle.asn1.ASN1Object;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.DERBitString;
import org.spongycastle.asn1.gm.GMObjectIdentifiers;
import org.spongycastle.asn1.pkcs.PrivateKeyInfo;
import org.spongycastle.asn1.sec.ECPrivateKey;
import org.spongycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.spongycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;

/**
 * SM2私钥及其公钥的编码: PKCS#8 PrivateKeyInfo, 其中的私钥为SEC1 ECPrivateKey{1, d, [0]曲线OID, [1]公钥}。
 */
public class SM2BCPrivateKey extends ASN1Object {

	private final PrivateKeyInfo privateKeyInfo;

	public SM2BCPrivateKey(BCECPrivateKey privateKey, BCECPublicKey publicKey) throws IOException {
		// Passing the order's bit length (256 for SM2) makes ECPrivateKey write d padded to a
		// fixed width of 32 bytes.
		int orderBitLength = ECDomainParametersHelper.getECDomainParameters().getN().bitLength();
		privateKeyInfo = new PrivateKeyInfo(SparkAlgorithmIdentifier.SM2_PUBLIC_KEY_ALGORITHM,
				new ECPrivateKey(orderBitLength, privateKey.getD(), new DERBitString(publicKey.getQ().getEncoded(false)),
						GMObjectIdentifiers.sm2p256v1));
	}

	public ASN1Primitive toASN1Primitive() {
		return privateKeyInfo.toASN1Primitive();
	}
}
