/*
 * Checks PBEUtil's password encryption in its byte, String and File overloads. Each round trip
 * with the right password must return the input, and a wrong password must be refused.
 * TemporaryFolder supplies the three files and removes them after the test.
 */
package cn.com.ixvolio.jcee.common.sdk.crypto.cipher.symmetric;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cn.com.ixvolio.jcee.common.impl.CipherException;
import cn.com.ixvolio.jcee.common.sdk.Fixtures;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.spongycastle.util.encoders.Base64;

public class PBEUtilTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void roundTripsAndRefusesWrongPassword() throws Exception {
		byte[] plain = "secret data for PBE".getBytes();
		final String encrypted = Base64.toBase64String(PBEUtil.EncryptPBEWithMD5AndDES(plain, "pass"));
		// The String decrypt overload returns Base64 text, so it is decoded before comparing with
		// the plain bytes.
		assertArrayEquals(plain, Base64.decode(PBEUtil.DecryptPBEWithMD5AndDES(encrypted, "pass")));
		Fixtures.assertRefused(CipherException.class, plain,
				() -> Base64.decode(PBEUtil.DecryptPBEWithMD5AndDES(encrypted, "wrong")));

		String b64 = Base64.toBase64String(plain);
		// The String encrypt overload takes text, and its result must decrypt back to that same
		// text.
		assertEquals(b64, PBEUtil.DecryptPBEWithMD5AndDES(PBEUtil.EncryptPBEWithMD5AndDES(b64, "pass"), "pass"));

		File source = folder.newFile(), sealed = folder.newFile(), opened = folder.newFile();
		Files.write(source.toPath(), plain);
		// The three files are distinct, so the sealed output never overwrites its source, nor the
		// opened output the sealed file.
		PBEUtil.EncryptPBEWithMD5AndDES(source, sealed, "pass");
		PBEUtil.DecryptPBEWithMD5AndDES(sealed, opened, "pass");
		assertArrayEquals(plain, Files.readAllBytes(opened.toPath()));
	}
}
