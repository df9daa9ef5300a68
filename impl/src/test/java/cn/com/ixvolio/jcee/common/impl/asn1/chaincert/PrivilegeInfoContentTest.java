/*
 * Round-trip tests of the chain-cert ASN.1 types. A PrivilegeInfoContent built from a name, a
 * tag/value identity map and a key identifier is encoded and decoded for each identity form.
 * SubjectKeyIdentifier and PrivilegeValidty are encoded and read back the same way.
 */
package cn.com.ixvolio.jcee.common.impl.asn1.chaincert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cn.com.ixvolio.jcee.utils.StringConverter;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1UTCTime;
import org.spongycastle.asn1.DERSequence;

public class PrivilegeInfoContentTest {

	/**
	 * Builds the map that the PrivilegeInfoContent constructor reads: a string tag plus a value
	 * that is either a string or another such map.
	 */
	static Map<String, Object> code(String tag, Object value) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("tag", tag);
		map.put("value", value);
		return map;
	}

	@Test
	public void privilegeInfoContentEncodesAndDecodes() throws Exception {
		byte[] ski = StringConverter.toBinary("3FFB603061AB979C7F8225382FD06730E85F80BC22C1014E39A529D0CB1779BB");
		// Each case holds the code map, the expected tag and the expected number. Tag 0 carries a
		// registration number directly, while tag 1 nests a personal code whose inner tag, 1 or 5,
		// is checked.
		Object[][] cases = { { code("0", "91310000MA1FL1234X"), 0, "91310000MA1FL1234X" },
				{ code("1", code("1", "军字第123号")), 1, "军字第123号" },
				{ code("1", code("5", "G12345678")), 5, "G12345678" } };
		for (Object[] c : cases) {
			@SuppressWarnings("unchecked")
			PrivilegeInfoContent content = new PrivilegeInfoContent("王小明", (Map<String, Object>) c[0], ski);
			content.setPrivilegeExtensions(new DERSequence(new ASN1ObjectIdentifier("1.2.3.4")));
			PrivilegeInfoContent decoded = PrivilegeInfoContent.getInstance(content.getEncoded());
			assertEquals("王小明", decoded.getAuthorizedCommonName().getString());
			AuthorizedIdentifyCode id = decoded.getAuthorizedIdentifyCode();
			// For outer tag 0 the expected value is 0 itself; otherwise the inner code's tag is
			// compared.
			assertEquals(c[1], id.getTagValue() == 0 ? 0 : id.getIdentifyCode().getTagValue());
			IdentifyCode person = id.getIdentifyCode();
			// Reads the number through the accessor that matches the tags: registration number for
			// outer tag 0, military officer card for inner tag 1, printable string otherwise.
			assertEquals(c[2], id.getTagValue() == 0 ? id.getiCregistrationNumber().toString()
					: person.getTagValue() == 1 ? person.getMilitaryOfficerCardNumber().toString()
							: person.getPrintableString().toString());
			assertArrayEquals(ski, decoded.getSubjectKeyIdentifier().getSubject().getOctets());
			assertEquals(content.getPrivilegeExtensions(), decoded.getPrivilegeExtensions());
		}

		SubjectKeyIdentifier id = SubjectKeyIdentifier.getInstance(new SubjectKeyIdentifier(ski, false).getEncoded());
		assertEquals("2.5.29.14", id.getId_ce_subjectKeyIdentifier().getId());
		assertArrayEquals(ski, id.getSubject().getOctets());

		// Both instants are whole seconds, so they survive a UTC time encoding and compare equal
		// after decoding.
		Date notBefore = new Date(1554792214000L);
		Date notAfter = new Date(1870152214000L);
		PrivilegeValidty validity = PrivilegeValidty.getInstance(new PrivilegeValidty(notBefore, notAfter).getEncoded());
		assertEquals(notBefore, ((ASN1UTCTime) validity.getNotBefore()).getAdjustedDate());
		assertEquals(notAfter, ((ASN1UTCTime) validity.getNotAfter()).getAdjustedDate());
	}
}
