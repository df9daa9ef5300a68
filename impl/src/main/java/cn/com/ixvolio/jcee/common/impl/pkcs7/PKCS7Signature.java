/*
 * Builds and checks PKCS#7 signed-data messages for RSA keys and for other keys, where the non-RSA
 * path uses SM3 digests and the 1.2.156.10197 object identifiers. Callers load state with
 * initSign, addSigner, addCertificates and update, optionally enable chain-certificate mode, then
 * call a sign or pkcs7 method. These hash the content into authenticated attributes, sign the
 * attributes' DER encoding and wrap the SignerInfo, certificates and content in a ContentInfo.
 * verify and mergePkcs7 parse messages back, checking or collecting each signer and overwriting
 * signCert and tobeSignedData as they go. The static readers extract chain-certificate attributes
 * without verifying signatures.
 */
package cn.com.ixvolio.jcee.common.impl.pkcs7;

import cn.com.ixvolio.jcee.common.impl.SparkSignature;
import cn.com.ixvolio.jcee.common.impl.asn1.chaincert.AuthorizedIdentifyCode;
import cn.com.ixvolio.jcee.common.impl.asn1.chaincert.EndorseData;
import cn.com.ixvolio.jcee.common.impl.asn1.chaincert.ExtKeyUsage;
import cn.com.ixvolio.jcee.common.impl.asn1.chaincert.IdentifyCode;
import cn.com.ixvolio.jcee.common.impl.asn1.chaincert.PrivilegeInfoContent;
import cn.com.ixvolio.jcee.common.impl.asn1.chaincert.PrivilegeValidty;
import cn.com.ixvolio.jcee.common.impl.cms.SignerInformation;
import cn.com.ixvolio.jcee.common.impl.utils.CertificateConverter;
import cn.com.ixvolio.jcee.exception.JCEEException;
import cn.com.ixvolio.jcee.utils.MessageDigestUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.ASN1Set;
import org.spongycastle.asn1.ASN1UTCTime;
import org.spongycastle.asn1.BEROctetString;
import org.spongycastle.asn1.BERSet;
import org.spongycastle.asn1.DERNull;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DEROutputStream;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.DERSet;
import org.spongycastle.asn1.DERTaggedObject;
import org.spongycastle.asn1.DLSequence;
import org.spongycastle.asn1.cms.Attribute;
import org.spongycastle.asn1.cms.AttributeTable;
import org.spongycastle.asn1.cms.CMSObjectIdentifiers;
import org.spongycastle.asn1.cms.ContentInfo;
import org.spongycastle.asn1.cms.IssuerAndSerialNumber;
import org.spongycastle.asn1.cms.SignedData;
import org.spongycastle.asn1.cms.SignerIdentifier;
import org.spongycastle.asn1.cms.SignerInfo;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaCertStore;
import org.spongycastle.cert.jcajce.JcaX509CertificateHolder;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.CMSSignedDataStreamGenerator;
import org.spongycastle.cms.CMSTypedData;
import org.spongycastle.cms.SignerInformationStore;
import org.spongycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.spongycastle.crypto.digests.SM3Digest;
import org.spongycastle.jce.interfaces.ECPublicKey;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.spongycastle.util.Store;
import org.spongycastle.util.encoders.Base64;

/**
 * Instances hold mutable state: fields set for signing are also rewritten by verify and by
 * merging. Reusing an instance therefore carries over the last signer certificate, the last
 * content and the merge content type.
 */
public class PKCS7Signature implements Serializable {

    /**
     * Signer certificate, set by addSigner and replaced by verify with each signer certificate it
     * checks. Its public-key algorithm name decides between the RSA and non-RSA paths throughout
     * the class.
     */
    private X509Certificate signCert;
    /**
     * Key used when signing happens locally; it plays no part when a callback or an external
     * signature supplies the signature value.
     */
    private PrivateKey privateKey;
    /**
     * Content bytes. update sets them before signing or detached verification; attached verify and
     * getSignerInfos replace them with the content found in the message.
     */
    private byte[] tobeSignedData;
    /**
     * Certificates written into each message, in insertion order: the signer certificate from
     * addSigner followed by anything from addCertificates. Duplicates are not filtered.
     */
    private List<X509Certificate> certChain;

    /**
     * Raw map read in chain-certificate mode. When signing it is read for authKey (Boolean), nonce
     * (byte[]), extKeyUsage (String[]), and notBefore and notAfter (Date); when verifying it is
     * read for nonce and extKeyUsage.
     */
    private Map chainCertAttributes;
    /**
     * When true, content is encoded as a DER octet string instead of BER. If chainCertAttributes
     * is also set, the extra chain attributes are signed and checked.
     */
    private boolean isChainCertPKCS7;

    /**
     * Content type OID of the first message merged by getSignerInfos; later messages must match
     * it. Nothing resets it, so it persists across mergePkcs7 calls on one instance.
     */
    private String mergeContentTypeOID;

    /**
     * Registers the SpongyCastle provider, which sign looks up by the name SC.
     * Security.addProvider leaves an already installed provider in place and returns -1.
     */
    public PKCS7Signature() {
        Security.addProvider(new BouncyCastleProvider());
        certChain = new ArrayList<X509Certificate>();
    }

    /**
     * 初始化签名私钥
     *
     * @param privateKey
     */
    public void initSign(PrivateKey privateKey) {
        // Must precede any local signing call; buildSignerInfo passes this key straight to the
        // initSign of Signature or SparkSignature.
        this.privateKey = privateKey;
    }

    /**
     * 添加签名证书
     *
     * @param signCert
     */
    public void addSigner(X509Certificate signCert) {
        // A null certificate is ignored, leaving any earlier signer in place. Each non-null call
        // also appends to certChain, so two calls keep both certificates in the chain but only the
        // last as signer.
        if (signCert != null) {
            this.signCert = signCert;
            certChain.add(this.signCert);
        }
    }

    /**
     * 添加证书链
     *
     * @param certList
     */
    public void addCertificates(List<X509Certificate> certList) {
        // Appended after whatever certChain already holds, so call order decides the certificate
        // order in the output.
        if (null != certList) {
            certChain.addAll(certList);
        }
    }

    /**
     * 等待签名的数据
     *
     * @param data
     */
    public void update(byte[] data) {
        // The array is stored by reference, so later changes by the caller alter what gets signed.
        this.tobeSignedData = data;
    }

    /**
     * 签名
     *
     * @return
     * @throws SignatureException
     */
    public byte[] sign() throws SignatureException {
        // Attached signature: the content is embedded in the message.
        return sign(true);
    }

    /**
     * 签名
     *
     * @param attach
     * @return
     * @throws SignatureException
     */
    public byte[] sign(boolean attach) throws SignatureException {
        // Thrown before the try block, so this NullPointerException reaches the caller unwrapped
        // rather than as a SignatureException.
        if (signCert == null || privateKey == null) {
            throw new NullPointerException("signer cert or private key is null");
        }

        byte[] signedData = null;
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();

        try {
            // RSA keys go through the library's streaming generator with SHA1withRSA, which builds
            // the signed attributes itself. Every other key type uses the hand-built SignerInfo
            // path.
            if (signCert.getPublicKey().getAlgorithm().equals("RSA")) {
                CMSSignedDataStreamGenerator sdGen = new CMSSignedDataStreamGenerator();
                // Every certificate in certChain, including the signer's, is stored in the
                // message.
                Store certificates = new JcaCertStore(certChain);
                sdGen.addCertificates(certificates);
                String signatureAlgorithm = "SHA1withRSA";
                ContentSigner signer = new JcaContentSignerBuilder(signatureAlgorithm).build(privateKey);

                // Digest calculators come from the provider registered as SC in the constructor;
                // if that lookup fails, the error surfaces as SignatureException.
                sdGen.addSignerInfoGenerator(
                        new JcaSignerInfoGeneratorBuilder(
                                new JcaDigestCalculatorProviderBuilder().setProvider("SC").build())
                                .build(signer, signCert)
                );

                // attach decides whether the written bytes are embedded in the message or only
                // digested.
                OutputStream sigOut = sdGen.open(bOut, attach);

                // tobeSignedData must have been set by update; a null array fails here and is
                // wrapped below.
                sigOut.write(tobeSignedData);

                sigOut.flush();
                // Closing the stream finishes the signature and writes the trailing structures
                // into bOut, so the bytes are read only after close.
                sigOut.close();

                signedData = bOut.toByteArray();
            } else {
                // Non-RSA path: the signature covers the hand-built attributes, then the
                // standard-layout builder picks content type OIDs from the signature algorithm
                // OID.
                SignerInfo signerInfo = buildSignerInfo();
                CMSSignedData cmsSignedData = buildCMSSignedData(signerInfo, attach);

                signedData = cmsSignedData.getEncoded();
            }

            return signedData;
        } catch (Exception e) {
            // Every checked or runtime failure inside the try, including a null content array,
            // becomes a SignatureException carrying the cause.
            throw new SignatureException("sign pkcs7 failed. cause: " + e.getMessage(), e);
        }
    }

    /**
     * 原始数据签名+证书链，并生成P7格式
     *
     * @return
     * @throws SignatureException
     * @throws CertificateEncodingException
     */
    public CMSSignedData pkcs7Sign() throws SignatureException, CertificateEncodingException {
        // Attached, and uses the hand-built SignerInfo even for RSA keys, unlike sign(true).
        SignerInfo signerInfo = buildSignerInfo();
        return buildCMSSignedData(signerInfo, true);
    }

    /**
     * Chain variant: same SignerInfo, but the builder picks content type OIDs from the key
     * algorithm name and embeds tobeSignedData whenever it is set.
     */
    public CMSSignedData pkcs7ChainCert() throws SignatureException, CertificateEncodingException {
        SignerInfo signerInfo = buildSignerInfo();
        List<SignerInfo> signerInfoList = new ArrayList<SignerInfo>();
        signerInfoList.add(signerInfo);
        // getSignerCert() is null if addSigner was never called, which makes buildSignerInfo fail
        // first with a SignatureException.
        return buildChainCertCMSSignedData(tobeSignedData, signerInfoList, certChain, getSignerCert().getPublicKey().getAlgorithm());
    }


    /**
     * Same as pkcs7ChainCert(callBack) but returns the encoded message directly; a null callback
     * signs locally with privateKey.
     */
    public byte[] pkcs7ChainCertBytes(ChainCertCallBack callBack) throws SignatureException, CertificateEncodingException, IOException {
        SignerInfo signerInfo = buildSignerInfo(callBack);
        List<SignerInfo> signerInfoList = new ArrayList<SignerInfo>();
        signerInfoList.add(signerInfo);

        return buildChainCertCMSSignedData(tobeSignedData, signerInfoList, certChain, getSignerCert().getPublicKey().getAlgorithm()).getEncoded();

    }

    /**
     * 原始数据签名+证书链，并生成P7格式
     *
     * @return
     * @throws SignatureException
     * @throws CertificateEncodingException
     */
    public CMSSignedData pkcs7ChainCert(ChainCertCallBack callBack) throws SignatureException, CertificateEncodingException {
        // A non-null callback receives the DER encoding of the authenticated attributes and the
        // Base64 signer certificate, and returns the raw signature value.
        SignerInfo signerInfo = buildSignerInfo(callBack);
        List<SignerInfo> signerInfoList = new ArrayList<SignerInfo>();
        signerInfoList.add(signerInfo);
        return buildChainCertCMSSignedData(tobeSignedData, signerInfoList, certChain, getSignerCert().getPublicKey().getAlgorithm());
    }

    /**
     * First half of external signing: returns the authenticated attribute set to be signed
     * elsewhere. Each call stamps a new signingTime, so the set later passed to
     * pkcs7ChainCertWithSignature must be this same object, not the result of a second call.
     */
    public ASN1Set getToBeSignedData() throws IOException{
        return buildSignData();
    }


    /**
     * Second half of external signing: the signature must be over
     * authenticatedAttributes.getEncoded(). It is stored as given, without any check against the
     * certificate.
     */
    public byte[] pkcs7ChainCertWithSignature(ASN1Set authenticatedAttributes,byte[] signature) throws SignatureException, CertificateEncodingException, IOException {
        SignerInfo signerInfo = buildSignerInfoWithSignature(authenticatedAttributes,signature);
        List<SignerInfo> signerInfoList = new ArrayList<SignerInfo>();
        signerInfoList.add(signerInfo);
        return buildChainCertCMSSignedData(tobeSignedData, signerInfoList, certChain, getSignerCert().getPublicKey().getAlgorithm()).getEncoded();
    }

    /**
     * P7带原文的签名
     *
     * @param attach
     * @return
     * @throws SignatureException
     */
    public CMSSignedData pkcs7Sign(boolean attach) throws SignatureException {
        // Re-parses the bytes from sign(attach), so RSA output from the streaming generator also
        // comes back as a CMSSignedData object.
        try {
            return new CMSSignedData(sign(attach));
        } catch (CMSException e) {
            throw new SignatureException(e);
        }
    }

    /**
     * 外派签名值构建P7
     *
     * @param contentSigner
     * @param attach
     * @return
     * @throws SignatureException
     */
    public CMSSignedData pkcs7Sign(ContentSigner contentSigner, boolean attach) throws SignatureException, CertificateEncodingException {
        SignerInfo signerInfo = null;
        try {
            // Same algorithm choices as buildSignerInfo, but the signature comes from the supplied
            // ContentSigner, whose algorithm is not compared with digEncryptionAlgorithm.
            String publicKeyAlgo = getSignerCert().getPublicKey().getAlgorithm();

            SignerIdentifier sid = new SignerIdentifier(new IssuerAndSerialNumber(
                    new JcaX509CertificateHolder(signCert).toASN1Structure()));

            // RSA keys get the digest OID that getRSASignatureAlgorithm maps to SHA1withRSA; other
            // keys get the OID that makeDigest routes to SM3.
            AlgorithmIdentifier digAlgorithm = publicKeyAlgo.equals("RSA") ?
                    new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.3.14.3.2.26"), DERNull.INSTANCE) :
                    new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.156.10197.1.401"), DERNull.INSTANCE);

            ASN1Set authenticatedAttributes = new DERSet(buildAuthenticatedAttributes(tobeSignedData, digAlgorithm));


            AlgorithmIdentifier digEncryptionAlgorithm = publicKeyAlgo.equals("RSA") ?
                    new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1WithRSAEncryption, DERNull.INSTANCE) :
                    new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.156.10197.1.301.1"), DERNull.INSTANCE);


            // The signer consumes the DER encoding of the attribute set, the same bytes
            // buildSignerInfo signs. Closing the stream before getSignature completes the input.
            OutputStream outputStream = contentSigner.getOutputStream();
            DEROutputStream derOutputStream = new DEROutputStream(outputStream);
            derOutputStream.writeObject(authenticatedAttributes);
            outputStream.close();

            byte[] signature = contentSigner.getSignature();
            ASN1OctetString encryptedDigest = new DEROctetString(signature);

            ASN1Set unauthenticatedAttributes = null;

            signerInfo = new SignerInfo(sid, digAlgorithm, authenticatedAttributes, digEncryptionAlgorithm, encryptedDigest, unauthenticatedAttributes);

        } catch (Exception e) {
            throw new SignatureException("failed to build signer info", e);
        }

        // attach chooses whether tobeSignedData is embedded; a detached message still binds the
        // content through the digest in its attributes.
        return buildCMSSignedData(signerInfo, attach);


    }

    public CMSSignedData buildCMSSignedData(SignerInfo signerInfo) throws SignatureException, CertificateEncodingException {
        return buildCMSSignedData(signerInfo, true);
    }

    /**
     * Detached mode passes null data, so no content is embedded.
     */
    public CMSSignedData buildCMSSignedData(SignerInfo signerInfo, boolean attach) throws SignatureException, CertificateEncodingException {
        return buildCMSSignedData(attach ? tobeSignedData : null, signerInfo, certChain);
    }

    public CMSSignedData buildCMSSignedData(byte[] data, SignerInfo signerInfo, List<X509Certificate> certList) throws SignatureException, CertificateEncodingException {
        CMSSignedData cmsSignedData = null;

        ASN1EncodableVector digestAlgos = new ASN1EncodableVector();
        ASN1EncodableVector signerInfos = new ASN1EncodableVector();


        // Signature OIDs under the 1.2.156.10197 arc select the non-RSA content types below; any
        // other OID counts as RSA. Example: sha1WithRSAEncryption gives rsaAlgo true, while
        // 1.2.156.10197.1.301.1 gives false.
        boolean rsaAlgo = !signerInfo.getDigestEncryptionAlgorithm().getAlgorithm().getId().startsWith("1.2.156.10197");


        ASN1Encodable encodable = null;
        // Chain-certificate messages embed content as a DER octet string; other messages use a BER
        // octet string.
        if (isChainCertPKCS7) {
            encodable = data == null ? null : new DEROctetString(data);
        } else {
            encodable = data == null ? null : new BEROctetString(data);
        }

        ContentInfo encInfo = new ContentInfo(rsaAlgo ? CMSObjectIdentifiers.data
                : new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.1"),
                encodable);

        // This builder takes one signer, so digestAlgorithms holds exactly that signer's digest
        // algorithm.
        digestAlgos.add(signerInfo.getDigestAlgorithm());
        signerInfos.add(signerInfo);

        BERSet set = null;
        ASN1Set certCRLs = null;
        // Each certificate is re-parsed from its encoding into an ASN.1 sequence, in certList
        // order. An empty list leaves the certificates field absent.
        if (certList.size() != 0) {
            ASN1EncodableVector v = new ASN1EncodableVector();
            try {
                for (Iterator it = certList.iterator(); it.hasNext(); ) {
                    v.add(ASN1Sequence.fromByteArray(((X509Certificate) it.next()).getEncoded()));
                }
                set = new BERSet(v);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // certCRLs stays null, so the message carries no revocation lists.
        SignedData sd = new SignedData(
                new DERSet(digestAlgos),
                encInfo, set, certCRLs,
                new DERSet(signerInfos));

        ContentInfo contentInfo = new ContentInfo(rsaAlgo ? CMSObjectIdentifiers.signedData
                : new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.2"),
                sd);

        try {
            // The content is passed again alongside the ContentInfo so the returned object reports
            // it as its signed content.
            CMSTypedData content = new CMSProcessableByteArray(data);
            cmsSignedData = new CMSSignedData(content, contentInfo);
        } catch (CMSException e) {
            throw new SignatureException("pkcs7 sign failed", e);
        }

        return cmsSignedData;
    }

    private SignerInfo buildChainCertSignerInfo(byte[] signature) throws SignatureException {
        SignerInfo signerInfo = null;
        try {
            String publicKeyAlgo = getSignerCert().getPublicKey().getAlgorithm();

            SignerIdentifier sid = new SignerIdentifier(new IssuerAndSerialNumber(
                    new JcaX509CertificateHolder(signCert).toASN1Structure()));

            AlgorithmIdentifier digAlgorithm = publicKeyAlgo.equals("RSA") ?
                    new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.3.14.3.2.26"), DERNull.INSTANCE) :
                    new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.156.10197.1.401"), DERNull.INSTANCE);

            ASN1Set authenticatedAttributes = new DERSet(buildAuthenticatedAttributes(tobeSignedData, digAlgorithm));


            AlgorithmIdentifier digEncryptionAlgorithm = publicKeyAlgo.equals("RSA") ?
                    new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1WithRSAEncryption, DERNull.INSTANCE) :
                    new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.156.10197.1.301.1"), DERNull.INSTANCE);


            ASN1OctetString encryptedDigest = new DEROctetString(signature);


            byte[] akiValue = getSignerCert().getExtensionValue("2.5.29.35");
            DLSequence dlSequence = (DLSequence) ASN1Primitive.fromByteArray(akiValue);
            ASN1Set unauthenticatedAttributes = new DERSet(dlSequence);


            signerInfo = new SignerInfo(sid, digAlgorithm, authenticatedAttributes, digEncryptionAlgorithm, encryptedDigest, unauthenticatedAttributes);

        } catch (Exception e) {
            throw new SignatureException("failed to build signer info", e);
        }

        return signerInfo;
    }




    /**
     * Multi-signer builder used by the chain and merge paths. Unlike buildCMSSignedData, it takes
     * the RSA/non-RSA content type choice from the key algorithm name, compared
     * case-insensitively, and it embeds data whenever data is not null.
     */
    public CMSSignedData buildChainCertCMSSignedData(byte[] data, List<SignerInfo> signerInfoList, List<X509Certificate> certList, String algorithm) throws SignatureException, CertificateEncodingException {
        CMSSignedData cmsSignedData = null;


        // A null algorithm, as from mergePkcs7 with no certificates, throws NullPointerException
        // here.
        boolean rsaAlgo = algorithm.equalsIgnoreCase("RSA");


        ASN1Encodable encodable = null;
        if (isChainCertPKCS7) {
            encodable = data == null ? null : new DEROctetString(data);
        } else {
            encodable = data == null ? null : new BEROctetString(data);
        }
        ContentInfo encInfo = new ContentInfo(rsaAlgo ? CMSObjectIdentifiers.data
                : new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.1"),
                encodable);


        ASN1EncodableVector digestAlgos = new ASN1EncodableVector();
        ASN1EncodableVector signerInfos = new ASN1EncodableVector();
        AlgorithmIdentifier algorithmIdentifier = null;
        // Each SignerInfo is added, but digestAlgorithms receives only the last signer's digest
        // algorithm, and only once. Example: three SM3 signers produce one SM3 entry.
        if (signerInfoList.size() != 0) {
            for (SignerInfo signerInfo : signerInfoList) {
                algorithmIdentifier = signerInfo.getDigestAlgorithm();
                signerInfos.add(signerInfo);
            }
            digestAlgos.add(algorithmIdentifier);
        }


        BERSet set = null;
        ASN1Set certCRLs = null;
        // Certificates appear in certList order; duplicates gathered from several merged messages
        // are kept.
        if (certList.size() != 0) {
            ASN1EncodableVector v = new ASN1EncodableVector();
            try {
                for (Iterator it = certList.iterator(); it.hasNext(); ) {
                    v.add(ASN1Sequence.fromByteArray(((X509Certificate) it.next()).getEncoded()));
                }
                set = new BERSet(v);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        SignedData sd = new SignedData(
                new DERSet(digestAlgos),
                encInfo, set, certCRLs,
                new DERSet(signerInfos));

        // The outer type follows the same rsaAlgo choice as the inner content type.
        ContentInfo contentInfo = new ContentInfo(rsaAlgo ? CMSObjectIdentifiers.signedData
                : new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.2"),
                sd);

        try {
            CMSTypedData content = new CMSProcessableByteArray(data);
            cmsSignedData = new CMSSignedData(content, contentInfo);
        } catch (CMSException e) {
            throw new SignatureException("pkcs7 sign failed", e);
        }

        return cmsSignedData;
    }

    /**
     * Builds one SignerInfo, taking the signature from the callback when one is given and
     * computing it locally otherwise; the two key families differ only in the local algorithm.
     */
    private SignerInfo buildSignerInfo(ChainCertCallBack callBack) throws SignatureException {
        SignerInfo signerInfo = null;
        try {
            String publicKeyAlgo = getSignerCert().getPublicKey().getAlgorithm();

            SignerIdentifier sid = new SignerIdentifier(new IssuerAndSerialNumber(
                    new JcaX509CertificateHolder(signCert).toASN1Structure()));

            AlgorithmIdentifier digAlgorithm = publicKeyAlgo.equals("RSA") ?
                    new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.3.14.3.2.26"), DERNull.INSTANCE) :
                    new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.156.10197.1.401"), DERNull.INSTANCE);

            // Holds the digest of tobeSignedData, the signingTime and, in chain mode, the extra
            // attributes. Wrapping them in a DERSet sorts the attributes by encoding, and that
            // sorted form is what gets signed and stored.
            ASN1Set authenticatedAttributes = new DERSet(buildAuthenticatedAttributes(tobeSignedData, digAlgorithm));


            AlgorithmIdentifier digEncryptionAlgorithm = publicKeyAlgo.equals("RSA") ?
                    new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1WithRSAEncryption, DERNull.INSTANCE) :
                    new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.156.10197.1.301.1"), DERNull.INSTANCE);

            byte[] signature = null;
            if (publicKeyAlgo.equals("RSA")) {
                if (callBack != null) {
                    // The callback sees the same attribute bytes a local signer would; the bytes
                    // it returns are stored unchanged as the signature value.
                    String certBase64 = CertificateConverter.toBase64String(getSignerCert());
                    signature = callBack.getSignature(authenticatedAttributes.getEncoded(), certBase64);
                } else {
                    Signature sig = Signature.getInstance("SHA1WITHRSA");
                    sig.initSign(privateKey);
                    sig.update(authenticatedAttributes.getEncoded());
                    signature = sig.sign();
                }
            } else {
                if (callBack != null) {
                    String certBase64 = CertificateConverter.toBase64String(getSignerCert());
                    signature = callBack.getSignature(authenticatedAttributes.getEncoded(), certBase64);
                } else {
                    // SparkSignature.sign takes the certificate's public key; a key that is not an
                    // ECPublicKey causes a ClassCastException, wrapped below.
                    SparkSignature sparkSignature = SparkSignature.getInstance("ECDSASM2withSM3");
                    sparkSignature.initSign(privateKey);
                    sparkSignature.update(authenticatedAttributes.getEncoded());
                    signature = sparkSignature.sign((ECPublicKey) signCert.getPublicKey());
                }
            }

            ASN1OctetString encryptedDigest = new DEROctetString(signature);

            ASN1Set unauthenticatedAttributes = null;

            signerInfo = new SignerInfo(sid, digAlgorithm, authenticatedAttributes, digEncryptionAlgorithm, encryptedDigest, unauthenticatedAttributes);

        } catch (Exception e) {
            throw new SignatureException("failed to build signer info", e);
        }

        return signerInfo;
    }

    /**
     * Returns just the authenticated attribute set, with the same digest choice as
     * buildSignerInfo, for signing outside this class.
     */
    private ASN1Set buildSignData() throws IOException{
        String publicKeyAlgo = getSignerCert().getPublicKey().getAlgorithm();
        AlgorithmIdentifier digAlgorithm = publicKeyAlgo.equals("RSA") ?
                new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.3.14.3.2.26"), DERNull.INSTANCE) :
                new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.156.10197.1.401"), DERNull.INSTANCE);

        return new DERSet(buildAuthenticatedAttributes(tobeSignedData, digAlgorithm));

    }

    /**
     * Assembles a SignerInfo around caller-supplied attributes and signature; nothing here
     * recomputes the digest or verifies the signature.
     */
    private SignerInfo buildSignerInfoWithSignature(ASN1Set authenticatedAttributes,byte[] signature) throws SignatureException {
        SignerInfo signerInfo = null;
        String publicKeyAlgo = getSignerCert().getPublicKey().getAlgorithm();
        try {
            SignerIdentifier sid = new SignerIdentifier(new IssuerAndSerialNumber(
                    new JcaX509CertificateHolder(signCert).toASN1Structure()));

            AlgorithmIdentifier digAlgorithm = publicKeyAlgo.equals("RSA") ?
                    new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.3.14.3.2.26"), DERNull.INSTANCE) :
                    new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.156.10197.1.401"), DERNull.INSTANCE);

            AlgorithmIdentifier digEncryptionAlgorithm = publicKeyAlgo.equals("RSA") ?
                    new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1WithRSAEncryption, DERNull.INSTANCE) :
                    new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.156.10197.1.301.1"), DERNull.INSTANCE);

            ASN1OctetString encryptedDigest = new DEROctetString(signature);

            ASN1Set unauthenticatedAttributes = null;

            signerInfo = new SignerInfo(sid, digAlgorithm, authenticatedAttributes, digEncryptionAlgorithm, encryptedDigest, unauthenticatedAttributes);
        } catch (Exception e) {
            throw new SignatureException("failed to build signer info", e);
        }

        return signerInfo;
    }

    /**
     * Local signing only, so privateKey must be set. For RSA the DER attribute set is signed with
     * SHA1WITHRSA through the JCA; otherwise SparkSignature signs it with ECDSASM2withSM3.
     */
    private SignerInfo buildSignerInfo() throws SignatureException {


        SignerInfo signerInfo = null;
        try {
            String publicKeyAlgo = getSignerCert().getPublicKey().getAlgorithm();

            SignerIdentifier sid = new SignerIdentifier(new IssuerAndSerialNumber(
                    new JcaX509CertificateHolder(signCert).toASN1Structure()));

            // The key algorithm name must match RSA exactly; any other name, such as EC, takes the
            // SM3 branch.
            AlgorithmIdentifier digAlgorithm = publicKeyAlgo.equals("RSA") ?
                    new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.3.14.3.2.26"), DERNull.INSTANCE) :
                    new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.156.10197.1.401"), DERNull.INSTANCE);

            ASN1Set authenticatedAttributes = new DERSet(buildAuthenticatedAttributes(tobeSignedData, digAlgorithm));


            AlgorithmIdentifier digEncryptionAlgorithm = publicKeyAlgo.equals("RSA") ?
                    new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1WithRSAEncryption, DERNull.INSTANCE) :
                    new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.156.10197.1.301.1"), DERNull.INSTANCE);

            byte[] signature = null;

            if (publicKeyAlgo.equals("RSA")) {
                Signature sig = Signature.getInstance("SHA1WITHRSA");
                sig.initSign(privateKey);
                sig.update(authenticatedAttributes.getEncoded());
                signature = sig.sign();
            } else {
                SparkSignature sparkSignature = SparkSignature.getInstance("ECDSASM2withSM3");
                sparkSignature.initSign(privateKey);
                sparkSignature.update(authenticatedAttributes.getEncoded());
                signature = sparkSignature.sign((ECPublicKey) signCert.getPublicKey());
            }

            ASN1OctetString encryptedDigest = new DEROctetString(signature);

            // No unsigned attributes are attached.
            ASN1Set unauthenticatedAttributes = null;

            signerInfo = new SignerInfo(sid, digAlgorithm, authenticatedAttributes, digEncryptionAlgorithm, encryptedDigest, unauthenticatedAttributes);

        } catch (Exception e) {
            throw new SignatureException("failed to build signer info", e);
        }

        return signerInfo;
    }

    /**
     * 验证P7签名,非Attach模式P7签名,验证此方法前，必须先update待验证数据
     *
     * @param pkcs7Data
     * @return
     * @throws SignatureException
     */
    public boolean verify(String pkcs7Data) throws SignatureException {
        // Defaults to attached mode, so the content comes from the message rather than from
        // update.
        return verify(pkcs7Data, true);
    }

    /**
     * 验证P7签名
     *
     * @param pkcs7Data
     * @param attach
     * @return
     * @throws SignatureException
     */
    public boolean verify(String pkcs7Data, boolean attach) throws SignatureException {
        // Decodes Base64 CMS and checks each signer's messageDigest attribute and signature, then
        // applies the chain-certificate checks when they are enabled. A digest mismatch or a
        // failed chain check returns false at once, and structural problems throw
        // SignatureException. On the way out, signCert holds the last signer's certificate and, in
        // attached mode, tobeSignedData holds the embedded content.
        ByteArrayOutputStream byteStream = null;
        try {

            byteStream = new ByteArrayOutputStream();


            // Detached verification needs the content from update, since the message itself holds
            // only its digest.
            if (!attach && tobeSignedData == null) {
                throw new SignatureException("非Attach模式下,必须先update待验证数据");
            }

            CMSSignedData sd = new CMSSignedData(Base64.decode(pkcs7Data));

            //获取原文数据OID
            String contentTypeOID = sd.getSignedContentTypeOID();

            CMSSignedData signedData = null;

            // Detached messages are re-read with the content supplied under the content type the
            // message declares: the CMS data OID or the non-RSA one.
            if (contentTypeOID.equals(CMSObjectIdentifiers.data.getId())) {
                signedData = attach ? new CMSSignedData(Base64.decode(pkcs7Data)) :
                        new CMSSignedData(new CMSProcessableByteArray(PKCSObjectIdentifiers.data, tobeSignedData), Base64.decode(pkcs7Data));
            } else {
                signedData = attach ? new CMSSignedData(Base64.decode(pkcs7Data)) :
                        new CMSSignedData(new CMSProcessableByteArray(new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.1"), tobeSignedData), Base64.decode(pkcs7Data));
            }


            CMSTypedData signedContent = signedData.getSignedContent();
            if (attach) {
                // An attached call on a detached message fails here instead of verifying against
                // content held from an earlier call.
                if (signedContent == null) {
                    throw new IOException("PKCS7签名中没有包含签名数据");
                }
                signedContent.write(byteStream);
                tobeSignedData = byteStream.toByteArray();
            }

            Store certStore = signedData.getCertificates();

            SignerInformationStore signers = signedData.getSignerInfos();

            Collection collection = signers.getSigners();
            Iterator iterator = collection.iterator();
            int verified = 0;
            while (iterator.hasNext()) {
                SignerInformation signer = SignerInformation.getInstance(
                        (org.spongycastle.cms.SignerInformation) iterator.next(),
                        signedContent);
                // Only the first certificate matching the signer identifier is used. With no
                // match, it.next() throws NoSuchElementException, which is reported as
                // SignatureException.
                Collection certCollection = certStore.getMatches(signer.getSID());
                Iterator it = certCollection.iterator();
                X509CertificateHolder cert = (X509CertificateHolder) it.next();
                // The content type decides the verification path: the CMS data type means RSA
                // checks, and anything else means SparkSignature checks.
                if (contentTypeOID.equals(CMSObjectIdentifiers.data.getId())) {
                    signCert = CertificateConverter.fromBinary(cert.getEncoded());

                    byte[] signature = signer.getSignature();
                    AttributeTable signedAttributes = signer.getSignedAttributes();
                    byte[] signedAttributesContent = null;
                    // With signed attributes, the signature covers their DER encoding and the
                    // content is bound through the messageDigest attribute; without them, the
                    // signature covers the content itself.
                    if (null != signedAttributes) {
                        signedAttributesContent = signer.getEncodedSignedAttributes();

                        Attribute messageDigestAttr = signedAttributes.get(PKCSObjectIdentifiers.pkcs_9_at_messageDigest);
                        // A message without messageDigest yields a null attribute and a
                        // NullPointerException, which is reported as SignatureException.
                        DEROctetString messageDigestOct = (DEROctetString) messageDigestAttr.getAttrValues().getObjectAt(0);
                        byte[] messageDigest = messageDigestOct.getOctets();

                        byte[] calculatedMessageDigest = null;

                        String digestHashAlgorithm = signer.getDigestAlgorithmID().getAlgorithm().getId();
                        // Only the two digest OIDs that getRSASignatureAlgorithm knows are
                        // accepted; any other throws rather than returning false.
                        if ("1.3.14.3.2.26".equals(digestHashAlgorithm)
                                || "2.16.840.1.101.3.4.2.1".equals(digestHashAlgorithm)) {
                            // signedContent is a CMSProcessableByteArray here, built either from
                            // the message or from tobeSignedData, so its content is a byte array.
                            calculatedMessageDigest = makeDigest((byte[]) signedContent.getContent(),
                                    signer.getDigestAlgorithmID().getAlgorithm().getId());
                            if (!Arrays.equals(messageDigest, calculatedMessageDigest)) {

                                return false;
                            }
                        } else {
                            throw new SignatureException("unsupported digest algorithm:" + signer.getDigestAlgorithmID().getAlgorithm().getId() + " in RSA P7");
                        }
                    } else {
                        signedAttributesContent = tobeSignedData;
                    }

                    getRSASignatureAlgorithm(signer.getDigestAlgOID());
                    // innerRSAVerify decrypts the signature with the certificate key and compares
                    // the digests itself, so both bare-digest and DigestInfo signature blocks are
                    // accepted.
                    boolean rsaVerify = innerRSAVerify(signature, signedAttributesContent, signCert);
                    if (rsaVerify) {
                        verified++;
                    }
                } else {
                    // Non-data content type: the digest must be the OID that makeDigest maps to
                    // SM3, computed without any public-key prefix.
                    signCert = CertificateConverter.fromBinary(cert.toASN1Structure().getEncoded());

                    byte[] signature = signer.getSignature();
                    AttributeTable signedAttributes = signer.getSignedAttributes();
                    byte[] signedAttributesContent = null;
                    if (null != signedAttributes) {
                        signedAttributesContent = signer.getEncodedSignedAttributes();

                        Attribute messageDigestAttr = signedAttributes.get(PKCSObjectIdentifiers.pkcs_9_at_messageDigest);
                        DEROctetString messageDigestOct = (DEROctetString) messageDigestAttr.getAttrValues().getObjectAt(0);
                        byte[] messageDigest = messageDigestOct.getOctets();

                        byte[] calculatedMessageDigest = null;

                        if ("1.2.156.10197.1.401".equals(signer.getDigestAlgorithmID().getAlgorithm().getId())) {
                            calculatedMessageDigest = makeSM3DigestWithoutPublicKey((byte[]) signedContent.getContent());
                            if (!Arrays.equals(messageDigest, calculatedMessageDigest)) {
                                return false;
                            }
                        } else {
                            throw new SignatureException("invalid digest algorithm:" + signer.getDigestAlgorithmID().getAlgorithm().getId() + " in SM2 Q7");
                        }

                    } else {
                        signedAttributesContent = tobeSignedData;
                    }

                    // The whole certificate, not just its key, is handed to initVerify.
                    SparkSignature sparkSignature = SparkSignature.getInstance("ECDSASM2withSM3");
                    sparkSignature.initVerify(signCert);
                    sparkSignature.update(signedAttributesContent);

                    if (sparkSignature.verify(signature)) {
                        verified++;
                    }
                }
                // 如果是链证书P7
                if (isChainCertPKCS7 && null != chainCertAttributes) {
                    AttributeTable signedAttributes = signer.getSignedAttributes();
                    // 验证nonce
                    if (chainCertAttributes.get("nonce") != null) {
                        // Reads the nonce attribute; a message without it fails with a
                        // NullPointerException, which is reported as SignatureException.
                        Attribute nonceAttr = signedAttributes.get(new ASN1ObjectIdentifier("1.2.156.112620.2.1.9.30.7"));
                        ASN1Integer nonceInt = (ASN1Integer) nonceAttr.getAttrValues().getObjectAt(0);
                        BigInteger nonceValue = nonceInt.getValue();
                        byte[] wholeArray = nonceValue.toByteArray();
                        //去掉前面的"0"或按符号位补齐， 获取后32位
                        byte[] noncebyte = subByte(wholeArray, wholeArray.length - 32, 32);
                        // The comparison is against the expected nonce in the map, so only a
                        // 32-byte expected nonce can match.
                        byte[] nonceFromAttr = (byte[]) chainCertAttributes.get("nonce");
                        if (!Arrays.equals(noncebyte, nonceFromAttr)) {
                            return false;
                        }
                    }
                    // 验证extkeyUsage
                    if (chainCertAttributes.get("extKeyUsage") != null) {
                        Attribute extKeyUsageAttr = signedAttributes.get(new ASN1ObjectIdentifier("1.2.156.112620.2.1.9.30.4"));
                        ASN1Sequence extSequence = (ASN1Sequence) extKeyUsageAttr.getAttrValues().getObjectAt(0);
                        // The sequence's toString form, such as [a, b], is stripped of brackets
                        // and spaces and split on commas to get each usage identifier.
                        String reason = extSequence.toString();
                        String[] reasonArray = reason.replace("[", "").replace("]", "").replaceAll(" ", "").split(",");
                        String[] identifiers = (String[]) chainCertAttributes.get("extKeyUsage");
                        boolean isContains = true;
                        // Every usage in the message must appear in the expected array, while
                        // extra expected entries are allowed. An empty sequence yields one empty
                        // string, which must then be present in the array.
                        for (int i = 0; i < reasonArray.length; i++) {
                            isContains &= Arrays.asList(identifiers).contains(reasonArray[i].trim());
                        }
                        if (!isContains) {
                            return false;
                        }
                    }
                    // 验证notBefore，notAfter
                    Attribute timeAttr = signedAttributes.get(new ASN1ObjectIdentifier("1.2.156.112620.2.1.9.30.1"));
                    ASN1Sequence timeSequence = (ASN1Sequence) timeAttr.getAttrValues().getObjectAt(0);
                    // Same toString parsing as the usages: index 0 is notBefore and index 1 is
                    // notAfter, each parsed as a UTCTime string.
                    String[] timeArray = timeSequence.toString().replace("[", "").replace("]", "").replaceAll(" ", "").split(",");

                    ASN1UTCTime beforeTime = new ASN1UTCTime(timeArray[0].trim());

                    Date beforeDate = beforeTime.getAdjustedDate();
                    ASN1UTCTime afterTime = new ASN1UTCTime(timeArray[1].trim());
                    Date afterDate = afterTime.getAdjustedDate();
                    Date nowDate = new Date();
                    // Both ends are exclusive: the current time must be strictly after notBefore
                    // and strictly before notAfter.
                    if (!(beforeDate.before(nowDate) && afterDate.after(nowDate))) {
                        return false;
                    }
                }
            }

            // An empty signer store gives verified 0 and therefore false; any signer whose
            // signature fails leaves verified below the signer count.
            return verified > 0 && verified == collection.size();
        } catch (Exception e) {
            // Any failure, including the unchecked ones noted above, is reported as
            // SignatureException rather than as false.
            throw new SignatureException("验证PKCS7签名异常. cause: " + e.getMessage(), e);
        } finally {
            try {
                if (byteStream != null) {
                    byteStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * 得到背书p7数据
     *
     * @param pkcs7Data
     * @return
     * @throws SignatureException
     * @throws IOException
     * @throws ParseException
     */
    public static List<EndorseData> getEndorseDataFromPkcs7(String pkcs7Data) throws SignatureException, IOException, ParseException {
        // Reads attributes with getP7Infos in attached mode, without verifying signatures, and
        // turns each signer's map into an EndorseData.
        List<Map<String, Object>> list = getP7Infos(pkcs7Data, true);
        List<EndorseData> endorseDataList = new ArrayList<EndorseData>();
        for (Map<String, Object> map : list) {
            EndorseData endorseData = new EndorseData();

            endorseData.setNonce((byte[]) map.get("nonce"));
            endorseData.setSelectOids((String[]) map.get("reason"));
            // getP7Infos stored the embedded content as Base64; decoding restores the raw content,
            // which is then parsed as PrivilegeInfoContent.
            byte[] privilege = cn.com.ixvolio.jcee.utils.codec.binary.Base64.decodeBase64((String) map.get("privilege"));
            //解析privilege中的内容
            PrivilegeInfoContent privilegeInfoContent = PrivilegeInfoContent.getInstance(privilege);
            endorseData.setApplyName(privilegeInfoContent.getAuthorizedCommonName().toString());
            AuthorizedIdentifyCode authorizedIdentifyCode = privilegeInfoContent.getAuthorizedIdentifyCode();
            endorseData.setApplyType(authorizedIdentifyCode.getTagValue());//申请证书类型
            // Tag 0 takes the registration number. Tag 1 takes an identity code, whose own tag 1
            // selects the military officer card number and any other tag selects the printable
            // string. Other outer tags leave idNo unset.
            if (authorizedIdentifyCode.getTagValue() == 0) {
                endorseData.setIdNo(authorizedIdentifyCode.getiCregistrationNumber().toString());
            } else if (authorizedIdentifyCode.getTagValue() == 1) {
                IdentifyCode identifyCode = authorizedIdentifyCode.getIdentifyCode();
                endorseData.setIdNoType(identifyCode.getTagValue());

                if (identifyCode.getTagValue() == 1) {//军官证类型
                    endorseData.setIdNo(identifyCode.getMilitaryOfficerCardNumber().toString());
                } else {
                    endorseData.setIdNo(identifyCode.getPrintableString().toString());
                }
            }
            //获取权力期限的时间
            ASN1UTCTime beforeTime = new ASN1UTCTime((String) map.get("notBefore"));
            ASN1UTCTime afterTime = new ASN1UTCTime((String) map.get("notAfter"));
            endorseData.setBeforeTime(beforeTime.getAdjustedDate());
            endorseData.setAfterTime(afterTime.getAdjustedDate());
            endorseData.setSubjectKeyIdentifie(privilegeInfoContent.getSubjectKeyIdentifier().getSubject().getEncoded());
            //放入list集合
            endorseDataList.add(endorseData);
        }
        return endorseDataList;
    }

    /**
     * 得到P7里面的信息的Map的List
     *
     * @param pkcs7Data
     * @param attach
     * @return
     * @throws SignatureException
     */
    public static List<Map<String, Object>> getP7Infos(String pkcs7Data, boolean attach) throws SignatureException {
        // Static and free of instance state: parses a Base64 message and returns, for each signer,
        // a map with nonce, reason, notBefore, notAfter, certificate and privilege. Signatures are
        // not checked. With attach false, the privilege entry is null.
        ByteArrayOutputStream byteStream = null;
        List<Map<String, Object>> resultlist = new ArrayList<Map<String, Object>>();
        String tobeSignedData = null;
        X509Certificate x509Cert = null;

        try {
            byteStream = new ByteArrayOutputStream();

            CMSSignedData sd = new CMSSignedData(Base64.decode(pkcs7Data));

            //获取原文数据OID
            String contentTypeOID = sd.getSignedContentTypeOID();

            CMSSignedData signedData = null;

            // Both branches parse the same way, so the content type OID does not change the result
            // here.
            if (contentTypeOID.equals(CMSObjectIdentifiers.data.getId())) {
                signedData = new CMSSignedData(Base64.decode(pkcs7Data));
            } else {
                signedData = new CMSSignedData(Base64.decode(pkcs7Data));
            }

            CMSTypedData signedContent = signedData.getSignedContent();

            if (attach) {
                if (signedContent == null) {
                    throw new IOException("PKCS7签名中没有包含签名数据");
                }
                signedContent.write(byteStream);
                // The content is shared by all signers, so each map gets the same Base64 string.
                tobeSignedData = cn.com.ixvolio.jcee.utils.codec.binary.Base64.encodeBase64String(byteStream.toByteArray());
            }

            Store certStore = signedData.getCertificates();

            SignerInformationStore signers = signedData.getSignerInfos();

            Collection collection = signers.getSigners();
            Iterator iterator = collection.iterator();

            while (iterator.hasNext()) {
                Map<String, Object> resultMap = new HashMap<String, Object>();
                SignerInformation signer = SignerInformation.getInstance(
                        (org.spongycastle.cms.SignerInformation) iterator.next(),
                        signedContent);
                Collection certCollection = certStore.getMatches(signer
                        .getSID());
                Iterator it = certCollection.iterator();
                X509CertificateHolder cert = (X509CertificateHolder) it.next();
                x509Cert = CertificateConverter.fromBinary(cert.toASN1Structure().getEncoded());

                AttributeTable signedAttributes = signer.getSignedAttributes();
                // Every signer must carry signed attributes. Missing nonce, usage or time
                // attributes fail with NullPointerException, which is reported as
                // SignatureException.
                if (signedAttributes == null) {
                    throw new SignatureException("无法取到P7属性");
                }

                Attribute nonceAttr = signedAttributes.get(new ASN1ObjectIdentifier("1.2.156.112620.2.1.9.30.7"));
                ASN1Integer nonceInt = (ASN1Integer) nonceAttr.getAttrValues().getObjectAt(0);
                // 与签名时的new BigInteger(nonce)对应
                BigInteger nonceValue = nonceInt.getValue();
                byte[] wholeArray = nonceValue.toByteArray();
                //去掉前面的"0"或按符号位补齐， 获取后32位
                byte[] noncebyte = subByte(wholeArray, wholeArray.length - 32, 32);
                resultMap.put("nonce", noncebyte);

                // 获取extkeyUsage
                Attribute extKeyUsageAttr = signedAttributes.get(new ASN1ObjectIdentifier("1.2.156.112620.2.1.9.30.4"));
                ASN1Sequence extSequence = (ASN1Sequence) extKeyUsageAttr.getAttrValues().getObjectAt(0);
                String reason = extSequence.toString();
                String[] reasonArray = reason.replace("[", "").replace("]", "").replaceAll(" ", "").split(",");
                resultMap.put("reason", reasonArray);
                //get notBefore，notAfter
                Attribute timeAttr = signedAttributes.get(new ASN1ObjectIdentifier("1.2.156.112620.2.1.9.30.1"));
                ASN1Sequence timeSequence = (ASN1Sequence) timeAttr.getAttrValues().getObjectAt(0);
                String[] timeArray = timeSequence.toString().replace("[", "").replace("]", "").replaceAll(" ", "").split(",");
                // The values stay UTCTime strings; getEndorseDataFromPkcs7 turns them into dates.
                resultMap.put("notBefore", timeArray[0].trim());
                resultMap.put("notAfter", timeArray[1].trim());

                resultMap.put("certificate", x509Cert);
                resultMap.put("privilege", tobeSignedData);

                resultlist.add(resultMap);
            }
        } catch (Exception e) {
            throw new SignatureException("PKCS7结构异常. cause: " + e.getMessage(), e);
        } finally {
            try {
                if (byteStream != null) {
                    byteStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return resultlist;
    }

    /**
     * 获得单个P7里的证书信息和签名者信息
     *
     * @param pkcs7Data
     * @param attach
     * @return
     * @throws SignatureException
     */
    private Map<String, Object> getSignerInfos(byte[] pkcs7Data, boolean attach) throws SignatureException {
        // Merge helper: parses one message, requires its content type and embedded content to
        // match earlier messages, and returns its SignerInfo structures with the first matching
        // certificate for each. It updates mergeContentTypeOID and tobeSignedData, so call order
        // across messages matters.
        ByteArrayOutputStream byteStream = null;
        Map<String, Object> resultMap = new HashMap<String, Object>();
        List<SignerInfo> signerInfoList = new ArrayList<SignerInfo>();
        List<X509Certificate> certificateList = new ArrayList<X509Certificate>();
        try {

            byteStream = new ByteArrayOutputStream();


            if (!attach && tobeSignedData == null) {
                throw new SignatureException("非Attach模式下,必须先update待验证数据");
            }

            CMSSignedData sd = new CMSSignedData(pkcs7Data);

            //获取原文数据OID
            String contentTypeOID = sd.getSignedContentTypeOID();

            CMSSignedData signedData = null;

            if (contentTypeOID.equals(CMSObjectIdentifiers.data.getId())) {
                signedData = attach ? new CMSSignedData(pkcs7Data) :
                        new CMSSignedData(new CMSProcessableByteArray(PKCSObjectIdentifiers.data, tobeSignedData), pkcs7Data);
            } else {
                signedData = attach ? new CMSSignedData(pkcs7Data) :
                        new CMSSignedData(new CMSProcessableByteArray(new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.1"), tobeSignedData), pkcs7Data);
            }
            //对比P7
            if (mergeContentTypeOID != null && !mergeContentTypeOID.equals(contentTypeOID)) {
                throw new IOException("合并的签名算法不同，无法合并");
            }
            mergeContentTypeOID = contentTypeOID;
            CMSTypedData signedContent = signedData.getSignedContent();
            if (attach) {
                if (signedContent == null) {
                    throw new IOException("PKCS7签名中没有包含签名数据");
                }
                signedContent.write(byteStream);
                //比较两个P7是否合法
                byte[] tmpData = byteStream.toByteArray();
                // In attached mode, the content must equal the stored content, which may come from
                // update or from an earlier message. When nothing is stored yet, the first
                // attached message supplies it.
                if (tobeSignedData!=null && !Arrays.equals(tobeSignedData, tmpData)){
                    throw new IOException("合并的签名原文不一致，无法合并");
                }
                tobeSignedData = tmpData;

            }

            Store certStore = signedData.getCertificates();

            SignerInformationStore signers = signedData.getSignerInfos();

            Collection collection = signers.getSigners();
            Iterator iterator = collection.iterator();
            while (iterator.hasNext()) {
                SignerInformation signer = SignerInformation.getInstance(
                        (org.spongycastle.cms.SignerInformation) iterator.next(),
                        signedContent);
                Collection certCollection = certStore.getMatches(signer.getSID());
                Iterator it = certCollection.iterator();
                X509CertificateHolder cert = (X509CertificateHolder) it.next();
                // Signers are taken as parsed library structures, so their signed attributes and
                // signature bytes go into the merged message as they are.
                signerInfoList.add(signer.toASN1Structure());
                certificateList.add(CertificateConverter.fromBinary(cert.toASN1Structure().getEncoded()));

            }
        } catch (Exception e) {
            throw new SignatureException("验证PKCS7结构异常. cause: " + e.getMessage(), e);
        } finally {
            try {
                if (byteStream != null) {
                    byteStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The two lists pair signers and certificates by position: entry i of each belongs to the
        // same signer.
        resultMap.put("signerinfos", signerInfoList);
        resultMap.put("certificates", certificateList);
        return resultMap;
    }

    /**
     * 合并P7
     *
     * @param pkcs7List P7集合
     * @param attach    TRUE/FALSE
     * @return
     * @throws SignatureException
     * @throws CertificateEncodingException
     */
    public CMSSignedData mergePkcs7(List<byte[]> pkcs7List, boolean attach) throws SignatureException, CertificateEncodingException {
        // Combines the signers of several messages over the same content into one message, without
        // re-verifying any signature. The content type choice uses the key algorithm of the last
        // certificate collected; with an empty list or no certificates, algorithm stays null.
        List<SignerInfo> signerInfos = new ArrayList<SignerInfo>();
        List<X509Certificate> certificates = new ArrayList<X509Certificate>();
        String algorithm = null;
        for (int i = 0; i < pkcs7List.size(); i++) {
            // Throws on the first message whose content type or content disagrees with the
            // messages before it.
            Map<String, Object> resultMap = getSignerInfos(pkcs7List.get(i), attach);
            List<SignerInfo> signerInfoList = (List<SignerInfo>) resultMap.get("signerinfos");
            List<X509Certificate> certificateList = (List<X509Certificate>) resultMap.get("certificates");
            for (SignerInfo signerInfo : signerInfoList) {
                signerInfos.add(signerInfo);
            }
            for (X509Certificate x509Certificate : certificateList) {
                algorithm = x509Certificate.getPublicKey().getAlgorithm();
                certificates.add(x509Certificate);
            }
        }

        // Content is embedded whenever tobeSignedData is set, even when attach is false; the flag
        // only tells getSignerInfos where the content comes from.
        return buildChainCertCMSSignedData(tobeSignedData, signerInfos, certificates, algorithm);

    }

    private String getRSASignatureAlgorithm(String digestAlgorithm) {
        String algorithm = null;
        if ("2.16.840.1.101.3.4.2.1".equals(digestAlgorithm)) {
            algorithm = "SHA256withRSA";
        } else if ("1.3.14.3.2.26".equals(digestAlgorithm)) {
            algorithm = "SHA1withRSA";
        } else {
            algorithm = digestAlgorithm;
        }
        return algorithm;
    }

    private static String dateToString(String dateStr) {
        ASN1UTCTime time = new ASN1UTCTime(dateStr);
        try {
            Date date = time.getAdjustedDate();
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
        } catch (ParseException e) {
            return "";
        }
    }

    /**
     * 用指定的摘要算法来做摘要
     *
     * @param data                    :数据
     * @param digestAlgorithmIdentifier :摘要算法OID
     * @return
     */
    private byte[] makeDigest(byte[] data, String digestAlgorithmIdentifier) {
        // Dispatches on the digest OID: the two RSA-side OIDs go to MessageDigest, which is asked
        // for the algorithm by its OID string, and the SM3 OID goes to the SM3 helper. Any other
        // OID throws InvalidParameterException. If no provider recognises an OID, the exception is
        // printed and null is returned.
        byte[] md = null;

        if ("1.3.14.3.2.26".equals(digestAlgorithmIdentifier) || "2.16.840.1.101.3.4.2.1".equals(digestAlgorithmIdentifier)) {
            try {
                MessageDigest messageDigest = MessageDigest.getInstance(digestAlgorithmIdentifier);
                messageDigest.update(data);
                md = messageDigest.digest();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        } else if ("1.2.156.10197.1.401".equals(digestAlgorithmIdentifier)) {
            md = makeSM3DigestWithoutPublicKey(data);
        } else {
            throw new InvalidParameterException("invalid digest algorithm: " + digestAlgorithmIdentifier);
        }

        return md;
    }

    /**
     * Plain SM3 over the bytes, with no identity or public-key prefix; the output is always 32
     * bytes.
     */
    private byte[] makeSM3DigestWithoutPublicKey(byte[] toBeVerifiedData) {
        if (toBeVerifiedData == null) {
            throw new InvalidParameterException("data to be verified must be set first");
        }
        SM3Digest sm3Digest = new SM3Digest();
        sm3Digest.update(toBeVerifiedData, 0, toBeVerifiedData.length);
        byte[] md = new byte[32];
        sm3Digest.doFinal(md, 0);
        return md;
    }


    private boolean innerSignatureVerify(byte[] rsaSignature, byte[] data, X509Certificate x509Certificate, String signatureAlgorithm) throws JCEEException {
        boolean result = false;
        try {
            Signature signature = Signature.getInstance(signatureAlgorithm);
            signature.initVerify(x509Certificate);
            signature.update(data);

            result = signature.verify(rsaSignature);
        } catch (Exception e) {
            throw new JCEEException("Inner RSA Signature verify failed. cause:" + e.getMessage());
        }
        return result;
    }

    /**
     * Recovers the signed block by RSA decryption with the certificate's public key and compares
     * it with a fresh digest of data. The block length picks the format: 16 and 20 bytes are bare
     * MD5 and SHA1 digests, while 35 and 51 are DER DigestInfo structures whose OID names the
     * digest. Example: a SHA-1 DigestInfo is 15 header bytes plus 20 digest bytes, 35 in all;
     * SHA-256 gives 19 plus 32, which is 51.
     */
    private boolean innerRSAVerify(byte[] rsaSignature, byte[] data, X509Certificate x509Certificate) throws JCEEException {
        boolean result = false;
        try {
            byte[] rawDigest = null;
            byte[] derivedDigest = null;
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // Cipher.init with a certificate uses that certificate's public key.
            cipher.init(Cipher.DECRYPT_MODE, x509Certificate);
            byte[] digestInfo = cipher.doFinal(rsaSignature);

            switch (digestInfo.length) {
                case 16:
                    rawDigest = MessageDigestUtil.digestToBinary(data, "MD5");
                    derivedDigest = digestInfo;
                    break;
                case 20:
                    rawDigest = MessageDigestUtil.digestToBinary(data, "SHA1");
                    derivedDigest = digestInfo;
                    break;
                case 35:
                case 51:
                    ASN1Sequence signatureSequence = ASN1Sequence.getInstance(digestInfo);
                    ASN1Sequence digestAlgoSeq = (ASN1Sequence) signatureSequence.getObjectAt(0);
                    DEROctetString digestOctectValue = (DEROctetString) signatureSequence.getObjectAt(1);
                    derivedDigest = digestOctectValue.getOctets();

                    ASN1ObjectIdentifier digestAlgoIdentifier = (ASN1ObjectIdentifier) digestAlgoSeq.getObjectAt(0);
                    // The digest OID found inside the block is handed to MessageDigestUtil as the
                    // algorithm name.
                    rawDigest = MessageDigestUtil.digestToBinary(data, digestAlgoIdentifier.getId());
                    break;
                default:
                    throw new JCEEException("signature with length " + digestInfo.length + " is not supported.");
            }
            // A digest mismatch returns false; decryption or parsing errors throw JCEEException.
            result = Arrays.equals(rawDigest, derivedDigest);
        } catch (Exception e) {
            throw new JCEEException("Inner RSA verify failed. cause:" + e.getMessage());
        }
        return result;
    }


    /**
     * Builds the signed attributes as raw sequences of a type OID and a value set: contentType,
     * signingTime set to now, and messageDigest over data with the given digest. Chain mode adds
     * an optional key-hash attribute, then the nonce, the ExtKeyUsage object and the validity
     * window. Because of signingTime, two calls a second or more apart produce different sets.
     */
    private ASN1EncodableVector buildAuthenticatedAttributes(byte[] data, AlgorithmIdentifier digAlgorithm) {

        //ContentType: pkcs7-data
        ASN1EncodableVector contentTypeVector = new ASN1EncodableVector();
        contentTypeVector.add(PKCSObjectIdentifiers.pkcs_9_at_contentType);
        ASN1EncodableVector pkcs7Vector = new ASN1EncodableVector();
        // contentType is always the CMS data OID, even on the non-RSA path where the outer content
        // type differs.
        pkcs7Vector.add(PKCSObjectIdentifiers.data);
        contentTypeVector.add(new DERSet(pkcs7Vector));
        ASN1Sequence contentTypeSequence = new DERSequence(contentTypeVector);


        //signingTime
        ASN1EncodableVector sigTimeVector = new ASN1EncodableVector();
        sigTimeVector.add(PKCSObjectIdentifiers.pkcs_9_at_signingTime);
        ASN1EncodableVector timeVector = new ASN1EncodableVector();
        timeVector.add(new ASN1UTCTime(new Date()));
        sigTimeVector.add(new DERSet(timeVector));
        ASN1Sequence sigTimeSequence = new DERSequence(sigTimeVector);


        //messageDigest
        ASN1EncodableVector messageDigestVector = new ASN1EncodableVector();
        messageDigestVector.add(PKCSObjectIdentifiers.pkcs_9_at_messageDigest);
        ASN1EncodableVector digestVector = new ASN1EncodableVector();
        // On the SM3 path, a null data array throws InvalidParameterException.
        byte[] messageDigest = makeDigest(data, digAlgorithm.getAlgorithm().getId());
        digestVector.add(new DEROctetString(messageDigest));
        messageDigestVector.add(new DERSet(digestVector));
        ASN1Sequence messageDigestSequence = new DERSequence(messageDigestVector);


        ASN1EncodableVector attrVector = new ASN1EncodableVector();
        attrVector.add(contentTypeSequence);
        attrVector.add(sigTimeSequence);
        attrVector.add(messageDigestSequence);

        // 链证书P7的扩展属性
        if (isChainCertPKCS7 && null != chainCertAttributes) {
            // 如果授权key
            if (null != chainCertAttributes.get("authKey") && (Boolean) chainCertAttributes.get("authKey")) {
                byte[] publicKeyEncoded = signCert.getPublicKey().getEncoded();

                byte[] digest = makeDigest(publicKeyEncoded, digAlgorithm.getAlgorithm().getId());

                ASN1EncodableVector authorityKeyVector = new ASN1EncodableVector();
                authorityKeyVector.add(new ASN1ObjectIdentifier("2.5.29.35"));
                DEROctetString octetString = new DEROctetString(digest);

                DERTaggedObject taggedObject = new DERTaggedObject(false, 0, octetString);
                DLSequence sequence = new DLSequence(taggedObject);
                try {
                    BEROctetString authorityKeyIdentifier = new BEROctetString(sequence.getEncoded());
                    authorityKeyVector.add(new DERSet(authorityKeyIdentifier));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                ASN1Sequence authorityKeySequence = new DERSequence(authorityKeyVector);
                attrVector.add(authorityKeySequence);
            }

            // nonce is required in chain mode: a missing key gives null and new BigInteger throws
            // NullPointerException, while an empty array throws NumberFormatException.
            byte[] nonce = (byte[]) chainCertAttributes.get("nonce");

            //Extended attribute
            ASN1EncodableVector nonceVector = new ASN1EncodableVector();
            nonceVector.add(new ASN1ObjectIdentifier("1.2.156.112620.2.1.9.30.7"));
            ASN1EncodableVector nVector = new ASN1EncodableVector();
            // The bytes are read as a signed two's-complement integer, so redundant leading sign
            // bytes can vanish from the encoding; readers restore 32 bytes with subByte.
            nVector.add(new ASN1Integer(new BigInteger(nonce)));
            nonceVector.add(new DERSet(nVector));
            ASN1Sequence nonceSequence = new DERSequence(nonceVector);

            //extKeyUsage
            String[] identifiers = (String[]) chainCertAttributes.get("extKeyUsage");
            // The ExtKeyUsage object is added as an attribute itself, not wrapped in a type/value
            // sequence here.
            ExtKeyUsage extKeyUsage = new ExtKeyUsage(identifiers);

            //权责期限
            Date notBefore = (Date) chainCertAttributes.get("notBefore");
            Date notAfter = (Date) chainCertAttributes.get("notAfter");
            PrivilegeValidty privilegeValidty = new PrivilegeValidty(notBefore, notAfter);
            ASN1EncodableVector privilegeValidtyVector = new ASN1EncodableVector();
            privilegeValidtyVector.add(new ASN1ObjectIdentifier("1.2.156.112620.2.1.9.30.1"));
            ASN1EncodableVector validtyVector = new ASN1EncodableVector();
            validtyVector.add(privilegeValidty);
            privilegeValidtyVector.add(new DERSet(validtyVector));
            ASN1Sequence privilegeValidtySequence = new DERSequence(privilegeValidtyVector);

            // The chain attributes follow the three standard ones in the vector, though the DERSet
            // built by callers reorders everything by encoding.
            attrVector.add(nonceSequence);
            attrVector.add(extKeyUsage);
            attrVector.add(privilegeValidtySequence);
        }
        return attrVector;
    }

    private DERSet buildUnAuthenticatedAttributes(AlgorithmIdentifier digAlgorithm) {
        byte[] b = signCert.getPublicKey().getEncoded();

        byte[] digest = makeDigest(b, digAlgorithm.getAlgorithm().getId());

        String id_ce = "2.5.29.35";

        // KeyIdentifier
        ASN1ObjectIdentifier authority = new ASN1ObjectIdentifier(id_ce);

        DEROctetString octetString = new DEROctetString(digest);//KeyIdentifier value

        DERTaggedObject taggedObject = new DERTaggedObject(false, 0, octetString);

        BEROctetString string = null;
        try {
            string = new BEROctetString(taggedObject.getEncoded());
        } catch (IOException e) {
            e.printStackTrace();
        }

        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(authority);
        ASN1Set asn1Set = new DERSet(string);

        v.add(asn1Set);
        DLSequence sequence = new DLSequence(v);

        return new DERSet(sequence);
    }

    /**
     * Null until addSigner is called; after verify it holds the last verified signer's
     * certificate.
     */
    public X509Certificate getSignerCert() {
        return signCert;
    }

    /**
     * After an attached verify or a merge, this is the content taken from the message, not what
     * update set.
     */
    public byte[] getPrimaryContent() {
        return tobeSignedData;
    }

    /**
     * 设置授权项
     *
     * @param chainCertAttributes
     */
    public void setChainCertAttributes(Map chainCertAttributes) {
        // Read while building attributes and while verifying, so it must be set before those
        // calls; the map is held by reference.
        this.chainCertAttributes = chainCertAttributes;
    }

    /**
     * 是否生成链证书P7
     *
     * @param chainCertPKCS7
     */
    public void setChainCertPKCS7(boolean chainCertPKCS7) {
        // Affects both signing and verify; see the field comment.
        isChainCertPKCS7 = chainCertPKCS7;
    }

    //取数组中的一部分; off为负时(整数编码不足length位), 前面按符号位补齐
    private static byte[] subByte(byte[] src, int off, int length) {
        // Callers pass off as src.length minus length, so a negative off means src is short by
        // -off bytes and the copy exactly fills result. Example: a 31-byte src with length 32
        // gives off -1; result[0] becomes 0x00 or 0xFF from the top bit of src[0], then all 31
        // bytes follow. A src longer than length keeps its last length bytes.
        byte[] result = new byte[length];
        if (off < 0) {
            // src[0] >> 7 sign-extends to 0 or -1, putting back the sign padding that BigInteger
            // dropped.
            Arrays.fill(result, 0, -off, (byte) (src[0] >> 7));
            System.arraycopy(src, 0, result, -off, src.length);
            return result;
        }
        System.arraycopy(src, off, result, 0, length);
        return result;
    }


}
