/*
 * Checks SM4Cipher and its Base64 variant through a one-off provider: both take one 32-byte key
 * holding IV and SM4 key, the ciphertext must equal the session's SM4/CBC/PKCS7Padding result, and
 * the Base64 form must be that same ciphertext as ASCII text.
 */
package cfca.sadk.jcajce.symmetric;

import static org.junit.Assert.*;

import java.security.Provider;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import cfca.sadk.algorithm.common.CBCParam;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.lib.crypto.JCrypto;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.util.Base64;

public class SM4CipherTest
{
	private static final Provider TEST = new Provider("SM4CipherTest", 1.0, "test")
	{
		{
			put("Cipher.SM4Cipher", SM4Cipher.class.getName());
			put("Cipher.SM4CipherinBase64", SM4Cipher.SM4CipherinBase64.class.getName());
		}
	};

	// 前16字节为向量，后16字节为密钥
	private static final SecretKeySpec KEY = new SecretKeySpec("0123456789abcdefFEDCBA9876543210".getBytes(), "SM4");

	@Test
	public void encryptAndDecrypt() throws Exception
	{
		JCrypto.getInstance().initialize("JSOFT_LIB", null);
		Session session = JCrypto.getInstance().openSession("JSOFT_LIB");
		for (byte[] msg : new byte[][] {"sm4".getBytes(), "exactly 16 bytes".getBytes()}) {
			byte[] enc = crypt("SM4Cipher", Cipher.ENCRYPT_MODE, msg);
			// PKCS7 padding always adds 1 to 16 bytes: 3 bytes give 16, and the 16-byte message
			// gives 16 * (1 + 1) = 32.
			assertEquals(16 * (msg.length / 16 + 1), enc.length);
			assertArrayEquals(msg, crypt("SM4Cipher", Cipher.DECRYPT_MODE, enc));
			Mechanism cbc = new Mechanism("SM4/CBC/PKCS7Padding", new CBCParam(Arrays.copyOf(KEY.getEncoded(), 16)));
			// Matching the session's output confirms how the cipher splits KEY.
			assertArrayEquals(enc, session.encrypt(cbc, new SecretKeySpec(Arrays.copyOfRange(KEY.getEncoded(), 16, 32), "SM4"), msg));

			byte[] text = crypt("SM4CipherinBase64", Cipher.ENCRYPT_MODE, msg);
			assertArrayEquals(enc, Base64.decode(new String(text, "US-ASCII")));
			assertArrayEquals(msg, crypt("SM4CipherinBase64", Cipher.DECRYPT_MODE, text));
		}
	}

	private static byte[] crypt(String name, int mode, byte[] data) throws Exception
	{
		Cipher cipher = Cipher.getInstance(name, TEST);
		cipher.init(mode, KEY);
		// the input as a part of a larger array
		byte[] framed = new byte[data.length + 4];
		// Two spare bytes on each side, so reading outside offset 2 and the given length would
		// change the result.
		System.arraycopy(data, 0, framed, 2, data.length);
		return cipher.doFinal(framed, 2, data.length);
	}
}
