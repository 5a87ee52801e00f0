package cfca.sadk.envelope.rsa;

import static cfca.sadk.util.EnvelopeUtilTest.*;
import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cfca.sadk.util.EnvelopeUtil;
import cfca.sadk.util.EnvelopeUtilTest;
import cfca.sadk.x509.certificate.X509Cert;

public class RSAEnvelopeUtilTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void envelopeMessageAndFile() throws Exception
	{
		EnvelopeUtilTest.setUp();
		X509Cert[] certs = {rsaCert1, rsaCert2};
		byte[] env = RSAEnvelopeUtil.envelopeMessage(BIG, "DESede/CBC/PKCS7Padding", certs);
		assertArrayEquals(BIG, EnvelopeUtil.openEvelopedMessage(env, rsa2.getPrivate(), rsaCert2, session));

		File src = tmp.newFile();
		Files.write(src.toPath(), BIG);
		File envFile = tmp.newFile();
		RSAEnvelopeUtil.envelopeFile(src.getPath(), envFile.getPath(), "RC4", certs);
		assertArrayEquals(BIG, openFile(envFile, rsa2, rsaCert2, session));
	}
}
