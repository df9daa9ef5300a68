/*
 * Packs one certificate and its private key into DER-encoded PKCS#12 bytes under a single
 * password, in the layout SM2Pfx.loadKeyStore reads back. The certificate bag goes into a
 * password-encrypted encryptedData item, and the private key into a shrouded key bag inside a
 * plain data item. Both bags carry the same local key ID derived from the public key, so they can
 * be paired, and the whole structure is sealed with a password-based MAC.
 */
package cn.com.ixvolio.jcee.common.impl.pkcs12;

import cn.com.ixvolio.jcee.common.impl.key.SM2BCPublicKey;
import cn.com.ixvolio.jcee.common.impl.utils.CertificateExtensionUtil;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.spongycastle.crypto.engines.DESedeEngine;
import org.spongycastle.crypto.engines.RC2Engine;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.pkcs.PKCS12PfxPdu;
import org.spongycastle.pkcs.PKCS12PfxPduBuilder;
import org.spongycastle.pkcs.PKCS12SafeBag;
import org.spongycastle.pkcs.PKCS12SafeBagBuilder;
import org.spongycastle.pkcs.bc.BcPKCS12MacCalculatorBuilder;
import org.spongycastle.pkcs.bc.BcPKCS12PBEOutputEncryptorBuilder;
import org.spongycastle.pkcs.jcajce.JcaPKCS12SafeBagBuilder;

public class SM2PfxBuilder {
    public byte[] buildSM2Pfx(X509Certificate x509Certificate, PrivateKey privateKey, char[] password) throws GeneralSecurityException {
        try {
            // The public key must be an SM2BCPublicKey; any other type throws ClassCastException,
            // which is wrapped below.
            SM2BCPublicKey publicKey = (SM2BCPublicKey)x509Certificate.getPublicKey();
            JcaX509ExtensionUtils extUtils = new JcaX509ExtensionUtils();
            PKCS12SafeBagBuilder eeCertBagBuilder = new JcaPKCS12SafeBagBuilder(x509Certificate);

            SubjectPublicKeyInfo spi = CertificateExtensionUtil.getSubjectPublicKeyInfo(publicKey);
            // The local key ID is the subject key identifier computed from the public key info, so
            // it is identical on the certificate bag and the key bag.
            eeCertBagBuilder.addBagAttribute(
                    PKCSObjectIdentifiers.pkcs_9_at_localKeyId, extUtils.createSubjectKeyIdentifier(spi));

            // The key is shrouded with password-based 3-key TripleDES in CBC mode. This is the bag
            // parsePrivateKey later decrypts.
            PKCS12SafeBagBuilder keyBagBuilder = new JcaPKCS12SafeBagBuilder(privateKey,
                    new BcPKCS12PBEOutputEncryptorBuilder(PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC,
                            new CBCBlockCipher(new DESedeEngine())).build(password));

            keyBagBuilder.addBagAttribute(
                    PKCSObjectIdentifiers.pkcs_9_at_localKeyId, extUtils.createSubjectKeyIdentifier(spi));

            PKCS12PfxPduBuilder pfxPduBuilder = new PKCS12PfxPduBuilder();

            PKCS12SafeBag[] certs = new PKCS12SafeBag[1];
            certs[0] = eeCertBagBuilder.build();
            // The certificate bag is encrypted with 40-bit RC2 CBC under the password, producing
            // the encryptedData item parseCertificate expects.
            pfxPduBuilder.addEncryptedData(
                    new BcPKCS12PBEOutputEncryptorBuilder(
                            PKCSObjectIdentifiers.pbeWithSHAAnd40BitRC2_CBC, new CBCBlockCipher(new RC2Engine()))
                            .build(password), certs);
            // This is added as unencrypted data because the key inside is already shrouded.
            pfxPduBuilder.addData(keyBagBuilder.build());

            // The MAC over the assembled contents uses the password, which SM2Pfx checks before
            // decrypting anything.
            PKCS12PfxPdu pfx = pfxPduBuilder.build(new BcPKCS12MacCalculatorBuilder(), password);
            return pfx.getEncoded();
        } catch (Exception e) {
            throw new GeneralSecurityException("构造SM2算法PFX证书失败，" + e.getMessage(), e);
        }

    }
}
