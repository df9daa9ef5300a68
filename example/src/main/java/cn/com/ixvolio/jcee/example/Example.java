/*
 * Demonstrates two separate flows. First an SM2 key pair signs a text and verifies it with
 * SM3withSM2, and the result is printed. Then a certificate store opened on a temporary file
 * creates an SM2 PKCS#10 request; the store keeps the new private key under a PIN and an alias and
 * is saved, and the request's PEM and its validation result are printed.
 */
package cn.com.ixvolio.jcee.example;

import cn.com.ixvolio.jcee.cm.impl.CertificateStore;
import cn.com.ixvolio.jcee.cm.impl.PKCS10CertificationRequest;
import cn.com.ixvolio.jcee.common.sdk.SparkSignature;
import cn.com.ixvolio.jcee.common.sdk.security.SM2BCKeyPair;
import cn.com.ixvolio.jcee.common.sdk.security.SM2BCKeyPairGenerator;

import java.io.File;

/**
 * 示例: SM2签名与验证, 以及在证书库中创建PIN码保护的SM2证书请求。
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// 生成SM2密钥对, 以SM3WithSM2算法签名并验证
		SM2BCKeyPair keyPair = SM2BCKeyPairGenerator.generateKeyPair();
		byte[] text = "Hello, SM2".getBytes("UTF-8");

		SparkSignature signer = SparkSignature.getInstance("ECDSASM2withSM3");
		signer.initSign(keyPair.getBCECPrivateKey());
		signer.update(text);
		// The public key is passed to sign as well as to initVerify, so both sides use the same
		// SM2 public key.
		byte[] signature = signer.sign(keyPair.getSM2BCPublicKey());

		SparkSignature verifier = SparkSignature.getInstance("ECDSASM2withSM3");
		verifier.initVerify(keyPair.getSM2BCPublicKey());
		verifier.update(text);
		System.out.println("SM2 signature verifies: " + verifier.verify(signature));

		// 在临时文件中打开证书库, 创建SM2证书请求, 私钥以PIN码保护后存入证书库
		File storeFile = File.createTempFile("certificate-store", ".json");
		// The store file is removed when the JVM exits.
		storeFile.deleteOnExit();
		CertificateStore store = CertificateStore.getInstance(storeFile.getPath());
		store.open();
		// The PIN "12345678" protects the new private key, which is stored under the alias
		// "example".
		PKCS10CertificationRequest request = store.createSM2PKCS10("C=CN,O=Example,CN=Example User", "12345678",
				"example");
		System.out.print(request.toPEMString());
		System.out.println("request validates: " + request.validate());
		// Until save runs, the new key exists only in the open store, not in the file.
		store.save();
		System.out.println("store saved to " + storeFile.getPath());
	}
}
