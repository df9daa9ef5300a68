/*
 * Keeps a private key only as a hex string of PBES2-encrypted bytes and, for each operation,
 * decrypts it with the caller's PIN through derivePrivateKey before signing, making PKCS#7
 * signatures, encrypting, decrypting, opening envelopes or unwrapping enveloped key blobs. The
 * algorithm is fixed at construction from the public key: "RSA" stays RSA and anything else is
 * handled as SM2, which also picks the signature identifier. For SM2, derivePrivateKey also
 * refills the shared publicKey field from the decoded key, and signing and PIN re-encryption read
 * that field afterwards, so the key must be derived first. PIN and decoding failures surface as
 * InvalidPinException "wrong pin code", and other failures are wrapped in the module's exceptions.
 */
package cn.com.ixvolio.jcee.cm.impl;

import cn.com.ixvolio.jcee.cm.exception.InvalidPinException;
import cn.com.ixvolio.jcee.cm.exception.JCEECMException;
import cn.com.ixvolio.jcee.common.impl.InitializationFailedException;
import cn.com.ixvolio.jcee.common.impl.SparkCipher;
import cn.com.ixvolio.jcee.common.impl.SparkSignature;
import cn.com.ixvolio.jcee.common.impl.asn1.SM2BCPrivateKey;
import cn.com.ixvolio.jcee.common.impl.ecc.cipher.SM4SymmetricCipher;
import cn.com.ixvolio.jcee.common.impl.key.PKCS5PBES2;
import cn.com.ixvolio.jcee.common.impl.key.PublicKeyBuilder;
import cn.com.ixvolio.jcee.common.impl.key.SM2BCPublicKey;
import cn.com.ixvolio.jcee.common.impl.key.SparkECPrivateKey;
import cn.com.ixvolio.jcee.common.impl.key.struct.EnvelopedRSAKeyBlob;
import cn.com.ixvolio.jcee.common.impl.key.struct.EnvelopedSM2KeyBlob;
import cn.com.ixvolio.jcee.common.impl.pkcs7.EnvelopedDataGenerator;
import cn.com.ixvolio.jcee.common.impl.pkcs7.PKCS7Signature;
import cn.com.ixvolio.jcee.common.impl.utils.PrivateKeyBuilder;
import cn.com.ixvolio.jcee.utils.StringConverter;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;
import java.util.List;
import java.util.Random;

import javax.crypto.Cipher;

import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.spongycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;

public class PrivateKey implements IPrivateKey {
    /**
     * Hex text of the PIN-encrypted key bytes. updatePin replaces it, derivePrivateKey decrypts it
     * on every call, and getPrivateKey hands it out still encrypted.
     */
    private String ppPrivateKey = null;
    private java.security.cert.X509Certificate x509Certificate;

    private String keyID;
    /**
     * Becomes true only after a successful updatePin and is never reset by this class.
     */
    private boolean isPinUpdate = false;
    private AlgorithmIdentifier sigAlgorithmIdentifier;
    private String publicKeyAlgorithm = null;
    private String lastUpdateTime;
    /**
     * Stays null until derivePrivateKey decodes an SM2 key. The RSA path never touches it.
     */
    private BCECPublicKey publicKey;

    private PrivateKey() {

    }

    /**
     * keyID comes from PublicKeyAliasUtil and can be null if that lookup fails. Only an exact
     * "RSA" algorithm name selects RSA, so a name such as "EC" falls to the SM2 branch.
     */
    protected PrivateKey(PublicKey publicKey, String ppPrivateKey, String lastUpdateTime) {
        this.ppPrivateKey = ppPrivateKey;
        keyID = PublicKeyAliasUtil.getAlias(publicKey);

        this.lastUpdateTime = lastUpdateTime;
        if (publicKey.getAlgorithm().equals("RSA")) {
            publicKeyAlgorithm = "RSA";
            sigAlgorithmIdentifier = SHA1WITHRSA;
        } else {
            publicKeyAlgorithm = "SM2";
            sigAlgorithmIdentifier = SM3WITHSM2;
        }
    }

    /**
     * The certificate is stored in addition to everything the public-key constructor derives from
     * its key.
     */
    protected PrivateKey(java.security.cert.X509Certificate x509Certificate, String ppPrivateKey, String lastUpdateTime) {
        this(x509Certificate.getPublicKey(), ppPrivateKey, lastUpdateTime);
        this.x509Certificate = x509Certificate;
    }

    /**
     * 修改PIN码
     *
     * @param oldPin 保护口令，可以为任意字符串
     * @param newPin 保护口令，可以为任意字符串
     * @throws InvalidPinException
     * @throws JCEECMException
     */
    @Override
    public void updatePin(String oldPin, String newPin) throws InvalidPinException, JCEECMException {
        try {
            // A wrong old PIN fails here, before ppPrivateKey is touched, so the stored ciphertext
            // is left unchanged.
            java.security.PrivateKey privateKey = derivePrivateKey(oldPin);
            PKCS5PBES2 pkcs5PBES2 = new PKCS5PBES2();
            // The SM2 key is re-encoded together with the publicKey that derivePrivateKey just
            // filled in, so the new ciphertext carries the same structure that derivePrivateKey
            // later decodes.
            if (getAlgorithm().equals("SM2")) {
                SM2BCPrivateKey sm2BCPrivateKey = new SM2BCPrivateKey((BCECPrivateKey) privateKey, publicKey);
                ppPrivateKey = StringConverter.toHexadecimal(pkcs5PBES2.encrypt(sm2BCPrivateKey.getEncoded(), newPin.toCharArray()));
            } else {
                ppPrivateKey = StringConverter.toHexadecimal(pkcs5PBES2.encrypt(privateKey.getEncoded(), newPin.toCharArray()));
            }
            // The flag and the timestamp change only after the new ciphertext has been stored.
            isPinUpdate = true;
            lastUpdateTime = DateFormatUtil.format(new Date());
        } catch (UnrecoverableKeyException ex) {
            throw new InvalidPinException("wrong pin code", ex);
        } catch (InvalidKeySpecException ex) {
            throw new InvalidPinException("wrong pin code", ex);
        } catch (Exception ex) {
            throw new JCEECMException("failed to update pin", ex);
        }
    }

    /**
     * 检查是否修改过PIN码
     *
     * @return true: 修改过, false: 没有修改过
     */
    @Override
    public boolean hasPinUpdated() {
        return isPinUpdate;
    }

    /**
     * 签名
     *
     * @param data     原文
     * @param pin      保护口令，可以为任意字符串
     * @return RSA私钥会选择SHA1WithRSA算法，SM2私钥会选择SM3WithSM2算法
     * @throws InvalidPinException
     * @throws SignatureException
     * @throws JCEECMException
     */
    @Override
    public byte[] sign(byte[] data, String pin)
            throws InvalidPinException, SignatureException, JCEECMException {
        try {
            java.security.PrivateKey privateKey = null;
            SparkSignature sparkSignature = null;
            // For SM2 this call also refreshes publicKey, which the SM2 branch below passes to
            // sign.
            privateKey = derivePrivateKey(pin);

            byte[] signature;
            // RSA uses SHA1withRSA, and every other algorithm falls through to the SM2 branch.
            if (publicKeyAlgorithm.equals("RSA")) {
                sparkSignature = SparkSignature.getInstance("SHA1withRSA");
                sparkSignature.initSign(privateKey);
                sparkSignature.update(data);
                signature = sparkSignature.sign();
            } else {
                sparkSignature = SparkSignature.getInstance("ECDSASM2withSM3");
                sparkSignature.initSign(privateKey);
                sparkSignature.update(data);
                // The SM2 signature is produced with the public key as an extra input, which is
                // why derivePrivateKey has to run first.
                signature = sparkSignature.sign(publicKey);
            }
            return signature;
        } catch (UnrecoverableKeyException ex) {
            throw new InvalidPinException("wrong pin code", ex);
        } catch (InvalidKeySpecException ex) {
            throw new InvalidPinException("wrong pin code", ex);
        } catch (InvalidKeyException ex) {
            throw new InvalidPinException("failed to sign data", ex);
        } catch (Exception ex) {
            throw new JCEECMException(ex);
        }
    }

    /**
     * 签名
     *
     * @param data            原文
     * @param digestAlgorithm 杂凑算法，目前只支持SM3
     * @param pin             保护口令，可以为任意字符串
     * @return SM3WithSM2算法的签名结构
     * @throws InvalidPinException
     * @throws JCEECMException
     * @throws SignatureException
     */
    @Override
    public byte[] digestSign(byte[] data, String digestAlgorithm, String pin)
            throws InvalidPinException, JCEECMException, SignatureException {
        try {
            java.security.PrivateKey key = null;
            SparkSignature sig = null;
            key = derivePrivateKey(pin);

            byte[] sigBytes;
            if (publicKeyAlgorithm.equals("RSA")) {
                // RSA is always rejected here, and the generic catch below wraps this in
                // JCEECMException.
                throw new Exception("ras digest sign not support now");
            } else {
                sig = SparkSignature.getInstance("ECDSASM2withSM3");
                sig.initSign(key);
                sig.update(data);
                sigBytes = sig.digestSign();
            }
            return sigBytes;
        } catch (UnrecoverableKeyException ex) {
            throw new InvalidPinException("wrong pin code", ex);
        } catch (InvalidKeySpecException ex) {
            throw new InvalidPinException("wrong pin code", ex);
        } catch (InvalidKeyException ex) {
            // A key that the engine refuses is reported as InvalidPinException rather than a
            // general failure.
            throw new InvalidPinException("failed to sign data", ex);
        } catch (Exception ex) {
            throw new JCEECMException(ex);
        }
    }

    /**
     * pkcs7 签名
     *
     * @param data         原文
     * @param pin          保护口令，可以为任意字符串
     * @param signerCert   签名证书
     * @param certList     证书链
     * @return PKCS#7签名
     * @throws InvalidPinException
     * @throws JCEECMException
     * @throws SignatureException
     */
    @Override
    public byte[] pkcs7Sign(byte[] data, boolean attach, String pin, java.security.cert.X509Certificate signerCert, List<java.security.cert.X509Certificate> certList)
            throws InvalidPinException, JCEECMException, SignatureException {
        byte[] bSignedData = null;
        try {
            java.security.PrivateKey privateKey = derivePrivateKey(pin);
            // Order matters: the key is set first, then the signer certificate, the chain and the
            // data, and the attach flag passed to sign decides whether the content is embedded.
            PKCS7Signature pkcs7Signature = new PKCS7Signature();

            pkcs7Signature.initSign(privateKey);
            pkcs7Signature.addSigner(signerCert);
            pkcs7Signature.addCertificates(certList);
            pkcs7Signature.update(data);

            bSignedData = pkcs7Signature.sign(attach);
        } catch (UnrecoverableKeyException ex) {
            throw new InvalidPinException("wrong pin code", ex);
        } catch (InvalidKeySpecException ex) {
            throw new InvalidPinException("wrong pin code", ex);
        } catch (Exception e) {
            // Any non-PIN failure, including unexpected runtime errors, becomes a
            // SignatureException that carries the cause's message.
            throw new SignatureException("failed to sign pkcs7, cause:" + e.getMessage(), e);
        }
        return bSignedData;
    }

    private byte[] encrypt(byte[] data, String pin)
            throws InvalidPinException, SignatureException, JCEECMException {
        try {
            java.security.PrivateKey privateKey = derivePrivateKey(pin);
            Cipher cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, privateKey);
            byte[] signature = cipher.doFinal(data);
            return signature;
        } catch (UnrecoverableKeyException ex) {
            throw new InvalidPinException("wrong pin code", ex);
        } catch (InvalidKeySpecException ex) {
            throw new InvalidPinException("wrong pin code", ex);
        } catch (InvalidKeyException ex) {
            throw new InvalidPinException("failed to sign data", ex);
        } catch (Exception ex) {
            throw new JCEECMException(ex);
        }
    }

    /**
     * @param data 密文数据
     * @param pin  保护口令，可以为任意字符串
     * @throws InvalidPinException
     * @throws JCEECMException
     */
    @Override
    public byte[] decrypt(byte[] data, String pin)
            throws InvalidPinException, JCEECMException {
        try {
            java.security.PrivateKey privateKey = derivePrivateKey(pin);

            SparkCipher cipher = null;
            // SM2 is matched here regardless of case, whereas derivePrivateKey compares exactly,
            // so the two paths agree only on the names they accept.
            if (publicKeyAlgorithm.equalsIgnoreCase("SM2")) {
                cipher = SparkCipher.getInstance("SM2");
            } else {
                cipher = SparkCipher.getInstance("RSA/None/PKCS1Padding");
            }
            cipher.init(Cipher.DECRYPT_MODE, privateKey);

            cipher.update(data);
            byte[] bData = cipher.doFinal();
            return bData;
        } catch (UnrecoverableKeyException ex) {
            throw new InvalidPinException("wrong pin code", ex);
        } catch (InvalidKeySpecException ex) {
            throw new InvalidPinException("wrong pin code", ex);
        } catch (Exception ex) {
            throw new JCEECMException("解密数据失败，错误原因：" + ex.getMessage(), ex);
        }
    }

    /**
     * @param data 原文数据
     * @param pin  保护口令，可以为任意字符串
     * @throws InvalidPinException
     * @throws JCEECMException
     */
    @Override
    public byte[] encrypt(byte[] data, String pin, String transformation)
            throws InvalidPinException, JCEECMException {
        try {
            java.security.PrivateKey privateKey = derivePrivateKey(pin);

            SparkCipher cipher = null;
            if (publicKeyAlgorithm.equalsIgnoreCase("SM2")) {
                cipher = SparkCipher.getInstance("SM2");
            } else {
                // The caller's transformation is used only for RSA, and null defaults to
                // RSA/None/PKCS1Padding. SM2 ignores it.
                cipher = SparkCipher.getInstance(transformation == null ? "RSA/None/PKCS1Padding" : transformation);
            }
            cipher.init(Cipher.ENCRYPT_MODE, privateKey);

            cipher.update(data);
            byte[] bData = cipher.doFinal();
            return bData;
        } catch (UnrecoverableKeyException ex) {
            throw new InvalidPinException("wrong pin code", ex);
        } catch (InvalidKeySpecException ex) {
            throw new InvalidPinException("wrong pin code", ex);
        } catch (Exception ex) {
            throw new JCEECMException("加密数据失败，错误原因：" + ex.getMessage(), ex);
        }
    }

    /**
     * @param data 密文数据
     * @param pin  保护口令，可以为任意字符串
     * @throws InvalidPinException
     * @throws JCEECMException
     */
    @Override
    public byte[] envelopeOpen(byte[] data, String pin)
            throws InvalidPinException, JCEECMException {
        byte[] bData = null;
        try {
            java.security.PrivateKey privateKey = derivePrivateKey(pin);
            EnvelopedDataGenerator edGen = new EnvelopedDataGenerator();

            // Parsing the envelope, finding the recipient and decrypting the content are all
            // delegated, and this method only supplies the PIN-derived key.
            bData = edGen.envelopeOpen(data, privateKey);
        } catch (UnrecoverableKeyException ex) {
            throw new InvalidPinException("wrong pin code", ex);
        } catch (InvalidKeySpecException ex) {
            throw new InvalidPinException("wrong pin code", ex);
        } catch (Exception ex) {
            throw new JCEECMException("解密数据失败，错误原因：" + ex.getMessage(), ex);
        }
        return bData;
    }

    @Override
    public byte[] decryptEnvelopedPrivateKey(String algo, byte[] encodedKeyBlob, String pin)
            throws InvalidPinException, JCEECMException {
        try {
            // The bytes are first parsed as an ASN.1 sequence. If parsing or unwrapping fails for
            // any reason other than a wrong PIN, the raw byte array is passed to the same
            // implementation instead.
            ASN1Sequence envelopedKeyBlob = ASN1Sequence.getInstance(encodedKeyBlob);
            return decryptEnvelopedPrivateKeyImpl(algo, envelopedKeyBlob, pin);
        } catch (InvalidPinException ex) {
            // A wrong PIN is rethrown without the retry, so the caller sees InvalidPinException
            // rather than a second, misleading failure.
            throw ex;
        } catch (Exception ex) {
            return decryptEnvelopedPrivateKeyImpl(algo, encodedKeyBlob, pin);
        }
    }

    @Override
    public byte[] decryptEnvelopedPrivateKey(String algo, ASN1Sequence envelopedData, String pin)
            throws InvalidPinException, JCEECMException {
        return decryptEnvelopedPrivateKeyImpl(algo, envelopedData, pin);
    }

    /**
     * Object lets both the ASN1Sequence and the raw byte[] form reach the blob getInstance parsers
     * unchanged.
     */
    private byte[] decryptEnvelopedPrivateKeyImpl(String algo, Object envelopedKeyBlob, String pin)
            throws InvalidPinException, JCEECMException {
        byte[] privateKeyBytes = null;
        try {
            int iSymmAlgoID = -1;
            byte[] symmetricKeyData;
            byte[] encryptedPrivateKey;
            SM2BCPublicKey ecPublicKey = null;
            if (algo.equals("SM2")) {
                EnvelopedSM2KeyBlob sm2KeyBlob = EnvelopedSM2KeyBlob.getInstance(envelopedKeyBlob);
                // The wrapped symmetric key is opened with this key's own decrypt, so a wrong PIN
                // raises InvalidPinException here, which the catch below rethrows untouched.
                symmetricKeyData = decrypt(sm2KeyBlob.getWrappedKey().getEncoded(), pin);
                encryptedPrivateKey = sm2KeyBlob.getEncryptedPrivateKey();
                iSymmAlgoID = sm2KeyBlob.getSymmAlgID();
                ecPublicKey = sm2KeyBlob.getECPublicKey();
            } else {
                EnvelopedRSAKeyBlob rsaKeyBlob = EnvelopedRSAKeyBlob.getInstance(envelopedKeyBlob);
                symmetricKeyData = decrypt(rsaKeyBlob.getWrappedKey(), pin);
                encryptedPrivateKey = rsaKeyBlob.getEncryptedData();
                iSymmAlgoID = rsaKeyBlob.getSymmAlgID();
            }
            // only SM4 ECB (id 1025) is supported
            if (iSymmAlgoID != 1025) {
                throw new NoSuchAlgorithmException("No such algorithm with id: " + iSymmAlgoID);
            }
            SM4SymmetricCipher cipher = SM4SymmetricCipher.getInstance("ECB");
            // 0: decrypt mode
            cipher.init(0, symmetricKeyData);
            cipher.update(encryptedPrivateKey);
            if (algo.equals("SM2")) {
                // The SM2 raw scalar is rebuilt into a key paired with the public key carried in
                // the blob, so the output uses the same SM2BCPrivateKey encoding that updatePin
                // stores.
                byte[] rawPrivateKey = cipher.doFinal();
                BCECPrivateKey ecPrivateKey = PrivateKeyBuilder.buildBCECPrivateKey(rawPrivateKey);
                SM2BCPrivateKey sm2BCPrivateKey = new SM2BCPrivateKey(ecPrivateKey, PublicKeyBuilder.buildBCECPublicKey(ecPublicKey));
                privateKeyBytes = sm2BCPrivateKey.getEncoded();
            } else {
                // For RSA the decrypted bytes are returned as they are, without rebuilding them
                // into a key.
                privateKeyBytes = cipher.doFinal();
            }
        } catch (InvalidPinException ex) {
            throw ex;
        } catch (InitializationFailedException ex) {
            throw new JCEECMException("failed to decrypt " + algo + " enveloped key blob, cause: " + ex.getMessage(), ex);
        } catch (Exception e) {
            throw new JCEECMException("fail to decrypt " + algo + " enveloped key blob, cause: " + e.getMessage(), e);
        }

        return privateKeyBytes;
    }

    /**
     * 获取签名算法
     *
     * @return AlgorithmIdentifier 签名算法ID。
     */
    @Override
    public AlgorithmIdentifier getAlgorithmIdentifier() {
        return sigAlgorithmIdentifier;
    }

    /**
     * @return 私钥的标识，用于关联证书与私钥。
     */
    @Override
    public String getKeyID() {
        return keyID;
    }

    /**
     * The hex ciphertext is decoded and PBES2-decrypted with the PIN. RSA bytes are built with
     * provider "SC", and SM2 bytes yield both the private key and the publicKey field. Any
     * failure, including a null PIN or a wrong PIN, becomes UnrecoverableKeyException carrying
     * only the message, not the original cause.
     */
    private java.security.PrivateKey derivePrivateKey(String pin)
            throws UnrecoverableKeyException,
            InvalidKeySpecException {
        java.security.PrivateKey prvKey = null;

        try {
            PKCS5PBES2 pkcs5PBES2 = new PKCS5PBES2();
            byte[] privateKeyBytes = pkcs5PBES2.decrypt(StringConverter.toBinary(ppPrivateKey), pin.toCharArray());
            if (publicKeyAlgorithm.equals("RSA")) {
                prvKey = PrivateKeyBuilder.buildPrivateKey(privateKeyBytes, "SC");
            } else {
                SparkECPrivateKey sparkECPrivateKey = PrivateKeyBuilder.buildSparkECPrivateKey(privateKeyBytes);
                publicKey = sparkECPrivateKey.getECPublicKey();
                prvKey = sparkECPrivateKey.getECPrivateKey();
            }
        } catch (Exception e) {
            throw new UnrecoverableKeyException(e.getMessage());
        }
        return prvKey;
    }

    /**
     * Returns the encrypted hex form, never the plaintext key.
     */
    protected String getPrivateKey() {
        return ppPrivateKey;
    }

    private boolean validate(java.security.PrivateKey privateKey, PublicKey pubKey) {
        boolean valid = false;
        try {
            SparkCipher cipher = SparkCipher.getInstance("RSA/None/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, privateKey);

            Random random = new Random(System.currentTimeMillis());
            byte[] bData = new byte[8];
            random.nextBytes(bData);

            cipher.update(bData);
            byte[] cdata = cipher.doFinal();

            SparkSignature signature = SparkSignature.getInstance("SHA1withRSA");
            signature.initVerify(pubKey);
            valid = signature.verify(cdata);
        } catch (Exception ex) {
            valid = false;
        }
        return valid;
    }

    /**
     * @param pin 保护口令，可以为任意字符串
     * @return 如果PIN码正确，则返回true, 否则，返回false
     */
    @Override
    public boolean verifyPin(String pin) {
        // Success means only that the stored key decrypted and decoded with this PIN. As a side
        // effect, an SM2 key's publicKey is refreshed.
        try {
            derivePrivateKey(pin);
        } catch (Exception ex) {
            return false;
        }

        return true;
    }

    @Override
    public String getLastUpdateTime() {
        return lastUpdateTime;
    }

    @Override
    public String getAlgorithm() {
        return publicKeyAlgorithm;
    }
}
