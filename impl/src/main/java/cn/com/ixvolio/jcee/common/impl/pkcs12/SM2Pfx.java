/*
 * Parses PKCS#12 bytes directly at the ASN.1 level to extract an SM2 certificate and its EC
 * private key, without going through a KeyStore. loadKeyStore first checks the integrity MAC with
 * the password, then walks the top-level ContentInfos. It sends encryptedData items to
 * parseCertificate and plain data items to parsePrivateKey, both using one password-based
 * decryptor. Results are kept in fields that the getters return, so they stay null or empty until
 * loadKeyStore succeeds. The expected layout matches what SM2PfxBuilder writes.
 */
package cn.com.ixvolio.jcee.common.impl.pkcs12;

import cn.com.ixvolio.jcee.common.impl.key.SM2BCPublicKey;
import cn.com.ixvolio.jcee.common.impl.key.SparkECPrivateKey;
import cn.com.ixvolio.jcee.common.impl.utils.CertificateConverter;
import cn.com.ixvolio.jcee.common.impl.utils.PrivateKeyBuilder;
import cn.com.ixvolio.jcee.common.impl.x509.SM2X509Certificate;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.pkcs.ContentInfo;
import org.spongycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.pkcs.Pfx;
import org.spongycastle.asn1.pkcs.PrivateKeyInfo;
import org.spongycastle.asn1.pkcs.SafeBag;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.operator.InputDecryptorProvider;
import org.spongycastle.operator.bc.BcDefaultDigestProvider;
import org.spongycastle.pkcs.PKCS12PfxPdu;
import org.spongycastle.pkcs.PKCS12SafeBag;
import org.spongycastle.pkcs.PKCS12SafeBagFactory;
import org.spongycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.spongycastle.pkcs.PKCSException;
import org.spongycastle.pkcs.bc.BcPKCS12MacCalculatorBuilderProvider;
import org.spongycastle.pkcs.bc.BcPKCS12PBEInputDecryptorProviderBuilder;

public class SM2Pfx {

    private String algorithm = "SM2";

    /**
     * Receives every certificate found in certificate bags, in parsing order, whereas
     * x509Certificate holds only one.
     */
    private List<X509Certificate> certificateList = new ArrayList<>();

    private ECPrivateKey privateKey;

    private X509Certificate x509Certificate;

    public void loadKeyStore(byte[] pfxBinary, char[] password) throws KeyStoreException {
        Pfx pfx = Pfx.getInstance(pfxBinary);
        PKCS12PfxPdu pdu = new PKCS12PfxPdu(pfx);
        BcPKCS12MacCalculatorBuilderProvider macCalcProviderBuilder = new BcPKCS12MacCalculatorBuilderProvider(
                BcDefaultDigestProvider.INSTANCE);
        try {
            // A wrong password or altered bytes fail here, before any decryption is attempted. The
            // thrown exception is caught below and reported as KeyStoreException.
            if (!pdu.isMacValid(macCalcProviderBuilder, password)) { // 第一层校验
                throw new Exception("invalid password!");
            }
            ContentInfo[] contentInfos = pdu.getContentInfos();
            BcPKCS12PBEInputDecryptorProviderBuilder idpBuilder = new BcPKCS12PBEInputDecryptorProviderBuilder();
            // The same password both verifies the MAC and decrypts the certificate and key
            // contents.
            InputDecryptorProvider inputDecryptorProvider = idpBuilder.build(password);
            for (ContentInfo contentInfo : contentInfos){
                ASN1ObjectIdentifier oid = contentInfo.getContentType();
                if (oid.equals(PKCSObjectIdentifiers.encryptedData)) {
                    // When several encryptedData items are present, the field ends up holding the
                    // result of the last one.
                    x509Certificate = parseCertificate(contentInfo, inputDecryptorProvider);
                } else if (oid.equals(PKCSObjectIdentifiers.data)) {
                    privateKey = parsePrivateKey(contentInfo, inputDecryptorProvider);
                }
            }
        } catch (Exception e) {
            // Every failure, including a MAC mismatch, reaches callers as a KeyStoreException.
            throw new KeyStoreException("fail to load key store, cause:" + e.getMessage());
        }
    }

    public List<X509Certificate> getCertificateList() {
        return certificateList;
    }

    public ECPrivateKey getPrivateKey() {
        return privateKey;
    }

    public X509Certificate getX509Certificate() {
        return x509Certificate;
    }

    private X509Certificate parseCertificate(ContentInfo contentInfo, InputDecryptorProvider inputDecryptorProvider) throws PKCSException, IOException, CertificateException {
        X509Certificate x509Certificate = null;
        PKCS12SafeBagFactory factory = new PKCS12SafeBagFactory(contentInfo, inputDecryptorProvider);
        // Building the bags decrypts the encryptedData content with the password-based decryptor.
        PKCS12SafeBag[] safeBags = factory.getSafeBags(); // 取PKCS12元素数组
        for (PKCS12SafeBag safeBag : safeBags) { // 遍历所有包
            // 如果包的类型是cert则说明包里面的内容是证书
            if (safeBag.getType().equals(PKCSObjectIdentifiers.certBag)) {
                // A cert bag yields a certificate holder; its DER encoding is turned into an
                // X509Certificate by CertificateConverter.
                X509CertificateHolder certificateHolder = (X509CertificateHolder) safeBag.getBagValue();
                x509Certificate = CertificateConverter.fromBinary(certificateHolder.getEncoded());
                certificateList.add(x509Certificate);
            }
        }
        // Returns the last certificate bag found, or null when the content held none.
        return x509Certificate;
    }

    private ECPrivateKey parsePrivateKey(ContentInfo contentInfo, InputDecryptorProvider inputDecryptorProvider) throws PKCSException, IOException, InvalidKeyException {
        // The data content is an octet string whose bytes encode a SEQUENCE of SafeBags. Only the
        // first bag is read, and its value is taken as an EncryptedPrivateKeyInfo.
        ASN1Sequence sequence = ASN1Sequence.getInstance(((ASN1OctetString) contentInfo.getContent()).getOctets());
        SafeBag safeBag = SafeBag.getInstance(sequence.getObjectAt(0));
        EncryptedPrivateKeyInfo encInfo = EncryptedPrivateKeyInfo.getInstance(safeBag.getBagValue());

        PKCS8EncryptedPrivateKeyInfo pkcs8EncryptedPrivateKeyInfo = new PKCS8EncryptedPrivateKeyInfo(encInfo);
        // Decryption yields the PKCS#8 PrivateKeyInfo, whose DER encoding is then handed to
        // PrivateKeyBuilder.
        PrivateKeyInfo privateKeyInfo = pkcs8EncryptedPrivateKeyInfo.decryptPrivateKeyInfo(inputDecryptorProvider);

        SparkECPrivateKey sparkECPrivateKey = PrivateKeyBuilder.buildSparkECPrivateKey(privateKeyInfo.getEncoded());
        return sparkECPrivateKey.getECPrivateKey();
    }

    /**
     * Loads a PFX file from disk with an empty password and reads back the certificate, its public
     * key and the private key. The casts succeed only if the converter returns an
     * SM2X509Certificate whose key is an SM2BCPublicKey.
     */
    public static void main(String[] args) throws Exception {

        String sm2PfxFile = "/Users/sampleuser/Downloads/sm2.pfx";
        String password = "";

        byte[] sm2PfxBinary;
        try (FileInputStream in = new FileInputStream(sm2PfxFile)) {
            sm2PfxBinary = IOUtils.toByteArray(in);
        }

        SM2Pfx sm2Pfx = new SM2Pfx();
        sm2Pfx.loadKeyStore(sm2PfxBinary, password.toCharArray());
        SM2X509Certificate x509Certificate = (SM2X509Certificate)sm2Pfx.getX509Certificate();
        SM2BCPublicKey publicKey = (SM2BCPublicKey)x509Certificate.getPublicKey();
        ECPrivateKey privateKey = sm2Pfx.getPrivateKey();
        System.out.println(111);
    }
}
