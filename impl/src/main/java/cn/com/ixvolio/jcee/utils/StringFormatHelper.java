/*
 * Formats DER-encoded data as Base64 text or as a PEM block. PEM output supports only the PKCS#10
 * certificate request type, which is selected by the int constant.
 */
package cn.com.ixvolio.jcee.utils;

import java.io.IOException;
import java.io.StringWriter;

import org.spongycastle.util.encoders.Base64;
import org.spongycastle.util.io.pem.PemObject;
import org.spongycastle.util.io.pem.PemWriter;

/**
 * DER编码数据的Base64及PEM格式。
 */
public final class StringFormatHelper {

	/** PEM类型: PKCS#10证书请求 */
	public static final int CERTIFICATE_REQUEST = 0;

	public static String toBase64String(byte[] der) {
		return Base64.toBase64String(der);
	}

	/**
	 * @param type
	 *            PEM类型, 0为PKCS#10证书请求("CERTIFICATE REQUEST")
	 * @throws IOException
	 *             不支持的类型
	 */
	public static String toPEMString(byte[] der, int type) throws IOException {
		// Any type other than 0 is rejected before anything is written.
		if (type != CERTIFICATE_REQUEST) {
			throw new IOException("unsupported pem type: " + type);
		}
		StringWriter out = new StringWriter();
		PemWriter writer = new PemWriter(out);
		writer.writeObject(new PemObject("CERTIFICATE REQUEST", der));
		// Closing the PemWriter flushes the buffered block into the StringWriter, so it has to
		// happen before the text is read.
		writer.close();
		return out.toString();
	}
}
