/*
 * Tests PKCS#10 request creation and parsing with P10Request. One instance generates a request on
 * a session, and a separate reader parses the bytes, which must give back the same public key, key
 * size, algorithm, subject and verification state. It covers single requests, double requests that
 * carry a temporary public key, and a request whose subject bytes were altered after signing.
 */
package cfca.sadk.util;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.lib.crypto.Session;

public class P10RequestTest
{
	@Test
	public void singleRequest() throws Exception
	{
		// The helper initialises the named device and opens a session on it.
		Session session = P12FileKitTest.session("JNI_LIB");
		P10Request maker = new P10Request(session);
		byte[] p10 = maker.generatePKCS10Request(new Mechanism("sha1WithRSAEncryption"), 2048, session);

		P10Request reader = new P10Request();
		assertTrue(reader.isP10RequestSignatureValid(p10));
		assertTrue(reader.getP10RequestVerifyState());
		assertEquals(maker.getPublicKey(), reader.getPublicKey());
		assertEquals(2048, reader.getKeySize());
		// The reader reports type 1 for a single request and 2 for a double request, as
		// doubleRequest asserts.
		assertEquals(1, reader.getCertReqType());
		assertEquals("sha1WithRSAEncryption", reader.getSignatureAlgorithmFromP10Request(p10));
		// This is the fixed subject the generator writes, which the tamper test later edits in
		// place.
		assertEquals("CN=certRequisition,O=ExampleOrg CERT,C=CN", reader.getSubjectFromP10Request(p10));
		// A single request carries no temporary public key, so the attribute lookup returns null.
		assertNull(reader.getTemporaryPublicKeyDataFromAttributes(reader.getAttributes()));
	}

	@Test
	public void doubleRequest() throws Exception
	{
		Session session = P12FileKitTest.session("JSOFT_LIB");
		P10Request maker = new P10Request(session);
		byte[] p10 = maker.generateDoublePKCS10Request(new Mechanism("sm3WithSM2Encryption"), 256, session);

		P10Request reader = new P10Request(session);
		reader.load(p10);
		assertEquals(2, reader.getCertReqType());
		assertEquals(256, reader.getKeySize());
		assertEquals("sm3WithSM2Encryption", reader.getSignatureAlgorithm());
		assertTrue(reader.getPublicKey() instanceof SM2PublicKey);
		// The double request stores the temporary public key in its attributes, and that key must
		// differ from the signing key, as the next assertion checks.
		assertArrayEquals(maker.getTemporaryPublicKey().getEncoded(),
				reader.getTemporaryPublicKeyDataFromAttributes(reader.getAttributes()));
		assertFalse(Arrays.equals(maker.getPublicKey().getEncoded(), maker.getTemporaryPublicKey().getEncoded()));
		assertTrue(reader.isP10RequestSignatureValid(p10));
	}

	@Test
	public void tamperedRequestFailsVerification() throws Exception
	{
		Session session = P12FileKitTest.session("JSOFT_LIB");
		for (String alg : new String[] {"sm3WithSM2Encryption", "sha256WithRSAEncryption"}) {
			// The request is Base64-decoded to raw DER so that single bytes can be edited.
			byte[] der = Base64.decode(new P10Request(session).generatePKCS10Request(new Mechanism(alg), 1024, session));
			// ISO-8859-1 maps each byte to exactly one char, so the index found in the text is
			// also the byte offset in der.
			String text = new String(der, "ISO-8859-1");
			int at = text.indexOf("certRequisition");
			// Changing 'c' to 'k' breaks the signature while the request still parses, so the
			// subject can be read back in its altered form.
			der[at] = 'k';
			P10Request reader = new P10Request();
			assertFalse(reader.isP10RequestSignatureValid(der));
			assertFalse(reader.getP10RequestVerifyState());
			assertEquals("CN=kertRequisition,O=ExampleOrg CERT,C=CN", reader.getSubject());
		}
		try {
			new P10Request().load("not a request".getBytes());
			fail("PKIException expected");
		} catch (PKIException e) {
			// 预期
		}
	}
}
