/*
 * Checks three helpers against fixed answers: CountryCodes lookups by ISO letters or "+" calling
 * code, Base642's padded output against the JDK encoder, and CircleConfig's HMAC-SHA256 hex
 * digest.
 */
package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.telleria.circlehome.logic.CircleConfig;

/** The country table behind the phone fields, the photo's Base64 and the licence request signing. */
@RunWith(RobolectricTestRunner.class)
public class SupportRulesTest {

	@Test
	public void countriesAreFoundByIsoCodeOrCallingCode() {
		assertEquals(1, CountryCodes.lookup("US").getCallingCode());
		assertEquals("gb", CountryCodes.lookup("+44").getCountryIso());
		assertEquals("us", CountryCodes.lookup("+1").getCountryIso());
		// The trailing space makes the key miss, so lookup does no trimming.
		assertNull(CountryCodes.lookup("+1 "));
		assertNull(CountryCodes.lookup("zz"));
		// Where lookup gives null, parseCountryCode falls back to the US entry.
		assertEquals("us", CountryCodes.parseCountryCode("zz").getCountryIso());
	}

	@Test
	public void photoBytesEncodeAsPaddedBase64() {
		byte[] photo = {(byte) 0xff, 0x00, 0x10, (byte) 0x80};
		char[] in = new char[photo.length];
		for (int i = 0; i < photo.length; i++) in[i] = (char) photo[i];
		// Four bytes encode to eight characters, the last two '=' padding, the length of the JDK
		// string.
		char[] out = new char[Base642.encodedLength(photo.length)];
		Base642.encode(out, in);
		assertEquals(java.util.Base64.getEncoder().encodeToString(photo), new String(out));
	}

	@Test
	public void licenceRequestsAreSignedWithHmacSha256() {
		CircleConfig config = CircleConfig.getInstance();
		assertEquals("f7bc83f430538424b13298e6aa6fb143ef4d59a14946175997479dbc2d1a3cd8",
				config.computeHmac("The quick brown fox jumps over the lazy dog", "key"));
		assertNull(config.computeHmac("data", ""));
	}
}
