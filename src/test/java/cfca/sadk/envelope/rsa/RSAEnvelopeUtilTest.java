/*
 * Checks that RSAEnvelopeUtil output opens through EnvelopeUtil, and that EnvelopeUtil refuses
 * algorithm names outside the RSA envelope's set for both message and file envelopes. BIG, the RSA
 * keys, certificates and session are EnvelopeUtilTest fields filled by its setUp.
 */
package cfca.sadk.envelope.rsa;

import static cfca.sadk.util.EnvelopeUtilTest.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.util.EnvelopeUtil;
import cfca.sadk.util.EnvelopeUtilTest;
import cfca.sadk.x509.certificate.X509Cert;

public class RSAEnvelopeUtilTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void envelopeMessage() throws Exception
	{
		// setUp fills the statically imported fields, so it runs first in each test.
		EnvelopeUtilTest.setUp();
		byte[] env = RSAEnvelopeUtil.envelopeMessage(BIG, "DESede/CBC/PKCS7Padding", new X509Cert[] {rsaCert1});
		assertArrayEquals(BIG, EnvelopeUtil.openEvelopedMessage(env, rsa1.getPrivate(), rsaCert1, session));
	}

	/** only the exact names of the RSA envelope's algorithms; SM4 takes a 16-byte IV that RSA envelopes don't make */
	@Test
	public void algorithmsOtherThanTheRSAEnvelopesAreRefused() throws Exception
	{
		EnvelopeUtilTest.setUp();
		File src = tmp.newFile();
		Files.write(src.toPath(), BIG);
		X509Cert[] certs = {rsaCert1};
		for (String alg : new String[] {"rc4", "desede/cbc/pkcs7padding", "SM4/CBC/PKCS7Padding"}) {
			// form 0 envelopes the bytes and form 1 the same content from a temporary file; both
			// must fail the same way.
			for (int form = 0; form < 2; form++) {
				try {
					if (form == 0) {
						EnvelopeUtil.envelopeMessage(BIG, alg, certs);
					} else {
						EnvelopeUtil.envelopeFile(src.getPath(), src.getPath() + ".env", alg, certs);
					}
					fail(alg);
				} catch (PKIException e) {
					// The message repeats the requested name exactly as given, lowercase included.
					assertEquals("can not support this symetric algorithm:" + alg, e.getMessage());
				}
			}
		}
	}
}
