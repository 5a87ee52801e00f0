/*
 * Checks the Base64 helper: encoding, decoding that skips a CRLF inside the text, and that
 * decoding undoes encoding.
 */
package cfca.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Base64Test
{
	@Test
	public void encodesAndDecodesIgnoringLineBreaks()
	{
		assertEquals("YWJj", Base64.toBase64String("abc".getBytes()));
		assertArrayEquals("abcd".getBytes(), Base64.decode("YWJj\r\nZA=="));
		assertArrayEquals("abc".getBytes(), Base64.decode(Base64.encode("abc".getBytes())));
	}
}
