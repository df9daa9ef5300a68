package cn.com.ixvolio.jcee.common.impl.utils;

import cn.com.ixvolio.jcee.common.impl.SparkSignature;

import java.security.cert.X509Certificate;

import org.spongycastle.util.encoders.Base64;

/**
 * Standalone check that a fixed signature verifies over a fixed message with the given
 * certificate's public key, printing true or false.
 */
public class TestBjcaSignature {

	public static void main(String[] args) throws Exception {

		String cert = "MIIEXTCCBAOgAwIBAgIKGhAAAAAAAE7l+DAKBggqgRzPVQGDdTBEMQswCQYDVQQGEwJDTjENMAsGA1UECgwEQkpDQTENMAsGA1UECwwEQkpDQTEXMBUGA1UEAwwOQmVpamluZyBTTTIgQ0EwHhcNMTcwNDI2MTYwMDAwWhcNMjcwNDI3MTU1OTU5WjBkMRIwEAYDVQQpDAk5ODc2NTQxMjMxFDASBgNVBAMMC0JKQ0FTTTJEU1ZTMQ0wCwYDVQQLDARiamNhMQ0wCwYDVQQKDARCSkNBMQ0wCwYDVQQKDARiamNhMQswCQYDVQQGDAJDTjBZMBMGByqGSM49AgEGCCqBHM9VAYItA0IABG9/Dn3BOAYppK1jS5FzZZbDUjsO3u36TfFfjlGz7jt2A/QtyCBS32cQevwMklHHhB3VwXeCVJOQTvC7g71OJwmjggK7MIICtzAfBgNVHSMEGDAWgBQf5s/Uj8UiKpdKKYoV5xbJkjTEtjAdBgNVHQ4EFgQUzXta2wSt2JrwsD45S4O8wgrO1icwCwYDVR0PBAQDAgbAMIGdBgNVHR8EgZUwgZIwYKBeoFykWjBYMQswCQYDVQQGEwJDTjENMAsGA1UECgwEQkpDQTENMAsGA1UECwwEQkpDQTEXMBUGA1UEAwwOQmVpamluZyBTTTIgQ0ExEjAQBgNVBAMTCWNhMjFjcmwyNjAuoCygKoYoaHR0cDovL2NybC5iamNhLm9yZy5jbi9jcmwvY2EyMWNybDI2LmNybDAbBgoqgRyG7zICAQEBBA0MC0pKOTg3NjU0MTIzMGAGCCsGAQUFBwEBBFQwUjAjBggrBgEFBQcwAYYXT0NTUDovL29jc3AuYmpjYS5vcmcuY24wKwYIKwYBBQUHMAKGH2h0dHA6Ly9jcmwuYmpjYS5vcmcuY24vY2Fpc3N1ZXIwbAYDVR0gBGUwYzAwBgNVHSAwKTAnBggrBgEFBQcCARYbIGh0dHA6Ly93d3cuYmpjYS5vcmcuY24vY3BzMC8GA1UdIDAoMCYGCCsGAQUFBwIBFhpodHRwOi8vd3d3LmJqY2Eub3JnLmNuL2NwczARBglghkgBhvhCAQEEBAMCAP8wGQYKKoEchu8yAgEBCAQLDAk5ODc2NTQxMjMwGwYKKoEchu8yAgECAgQNDAtKSjk4NzY1NDEyMzAfBgoqgRyG7zICAQEOBBEMDzEwNDAwMDAwMDExNTQ2MDAbBgoqgRyG7zICAQEEBA0MC0pKOTg3NjU0MTIzMCQGCiqBHIbvMgIBARcEFgwUMUAyMTUwMDlKSjA5ODc2NTQxMjMwFwYIKoEc0BQEAQQECwwJOTg3NjU0MTIzMBMGCiqBHIbvMgIBAR4EBQwDNTM4MAoGCCqBHM9VAYN1A0gAMEUCIB/f1IO/iExNYkDqPXxrVwFDHc7Gsi9i9i64AsZ+HSjIAiEAnn/hfh4YmhrNrzZWf8dsJX5PFwZ6FA6YcsBZTbMTOJo=";

		String signature = "MEYCIQDEpugsXQTD562CELCuTvCE3fQO0xJ4v0wWFCTgmstm8gIhAO3FnIQJPC9HFE/OYGxxiD94/37q+nKXU6wj2iKcycpM";

		// The message is built by concatenating fixed fields. Changing any character, including
		// order or whitespace, changes the digest and makes verification fail.
		String data = "1001220170322U0000062017031714203100900900016测试用户SF110000199001010000测试单位测试部门130000000001"
				+ "A100000000000023C291A100000000000023C29"
				+ "MIICizCCAjGgAwIBAgIKGhAAAAAAAAIZvDAKBggqgRzPVQGDdTBEMQswCQYDVQQGDAJDTjENMAsGA1UECgwEQkpDQTENMAsGA1UECwwEQkpDQTEXMBUGA1UEAwwOQmVpamluZyBTTTIgQ0EwHhcNMTMxMDE4MDY1NDM1WhcNMTQxMDE4MDY1NDM1WjAeMQswCQYDVQQGDAJDTjEPMA0GA1UEAwwG5oqk54WnMFkwEwYHKoZIzj0CAQYIKoEcz1UBgi0DQgAEOgQBLD2aC0v8AmXkNKDJYjoBFKyqC4ZZn66QhHLu7ddISnA5chNAvt7SSCaxByysLY0iRXsXGMqSEQ3zIDZ2fKOCAS8wggErMB8GA1UdIwQYMBaAFB/mz9SPxSIql0opihXnFsmSNMS2MB0GA1UdDgQWBBRg3z75Xn+Q3OB1bO0OFtq7wYAqdTALBgNVHQ8EBAMCAzgwgZkGA1UdHwSBkTCBjjBfoF2gW6RZMFcxCzAJBgNVBAYTAkNOMQ0wCwYDVQQKDARCSkNBMQ0wCwYDVQQLDARCSkNBMRcwFQYDVQQDDA5CZWlqaW5nIFNNMiBDQTERMA8GA1UEAxMIY2EyMWNybDEwK6ApoCeGJWh0dHA6Ly8xOTIuMTY4LjEzMS43L2NybC9jYTIxY3JsMS5jcmwwEwYKKoEchu8yAgEBAQQFDANIWjkwDQYIYIZIAYb4RAIEATkwHAYKKoEchu8yAgEBFwQODAwzQDIxNTAwOUhaMDkwCgYIKoEcz1UBg3UDSAAwRQIhAPpSYRic54TGtsjk5yBK5oXBsUmMHmTD/6Nf6+3UcSQYAiB7jL/+veYEIMmavrUIirFaHPyvINEdeKmzGO8/TV7aRQ=="
				+ "096E_03130106201604001371";

		byte[] dataByte = data.getBytes();
		byte[] dataByte1 = data.getBytes("GBK");

		String uu = "测试用户";
		String gu = UTF2GBK.utf82gbk(uu);
		byte[] uuByte = uu.getBytes();
		byte[] guByte = gu.getBytes();

		X509Certificate x509Certificate = CertificateConverter.fromBase64(cert);

		// The algorithm name must match one the SparkSignature provider recognises: an SM2
		// signature over an SM3 digest.
		SparkSignature ss = SparkSignature.getInstance("ECDSASM2withSM3");
		ss.initVerify(x509Certificate);
		
		UTF2GBK.utf82gbk(data);
		// Verification hashes exactly these bytes. The Chinese characters encode differently in
		// GBK and in other charsets such as UTF-8, so feeding bytes in another charset yields
		// false.
		ss.update(data.getBytes("GBK"));
		// The signature text is Base64 and must be decoded to raw bytes first. Prints true only if
		// it matches the bytes passed to update.
		boolean rs = ss.verify(Base64.decode(signature));
		System.out.println(rs);
	}

}
