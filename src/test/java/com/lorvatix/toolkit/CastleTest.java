/*
 * Exercises Castle end to end with real key containers built once per class in a temporary folder:
 * a self-signed SM2 CA, plus an SM2 user and an RSA user whose certificates that CA issues. The
 * shared Castle is initialised with both containers. The certificate checks therefore expect
 * signing to use the RSA key for the sha algorithms and the SM2 key otherwise. Tests cover
 * attached and detached signatures over strings and files, trust-map verification, digital
 * envelopes and bad contexts. The trust map lives in X509CertValidator rather than in a Castle, so
 * it is cleared after the class.
 */
package com.lorvatix.toolkit;

import static org.junit.Assert.*;

import java.io.File;
import java.security.KeyPair;
import java.security.PrivateKey;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.asn1.pkcs.PKCS12;
import cfca.sadk.asn1.pkcs.PKCS12_SM2;
import cfca.sadk.system.FileHelper;
import cfca.sadk.util.Base64;
import cfca.sadk.util.P12FileKit;
import cfca.sadk.x509.certificate.X509Cert;
import cfca.sm2rsa.common.PKIException;

public class CastleTest
{
	private static final String PWD = "123456";
	private static final String MSG = "签名 message";

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static String sm2File, pfxFile, root;
	private static byte[] sm2Cert, rsaCert;
	private static Castle castle;

	@BeforeClass
	public static void makeKeyFiles() throws Exception
	{
		KeyPair ca = X509CertValidatorTest.session().generateKeyPair(new Mechanism("SM2"), 256);
		// The CA certificate is self-signed, valid from one second ago for one day, and saved as
		// root.cer for the trust-map test.
		root = path("root.cer", X509CertValidatorTest.issue("CN=CA", ca.getPublic(), "CN=CA", ca.getPrivate(), "sm3WithSM2Encryption", 1, -1000, 86400000));

		// A fresh SM2 container is generated and opened to take its keys; its certificate is then
		// replaced by one the CA issues.
		PKCS12_SM2 sm2 = new PKCS12_SM2();
		sm2.load(P12FileKit.SM2GenerateKeyPair(256, PWD).getBytes());
		sm2.decrypt(PWD);
		sm2Cert = X509CertValidatorTest.issue("CN=SM2 User", sm2.getPublicCert()[0].getPublicKey(), "CN=CA", ca.getPrivate(), "sm3WithSM2Encryption", 2, -1000, 86400000);
		// path creates an empty user.sm2 and passes its path to the combine call; the returned
		// path is what initCertAppContext and the context tests load.
		sm2File = P12FileKit.SM2CombineP12File(new X509Cert(sm2Cert), sm2.getPrivateKey(), PWD, path("user.sm2", new byte[0]));

		PKCS12 pfx = new PKCS12();
		pfx.load(P12FileKit.RSAGenerateKeyPair(1024, PWD).getBytes());
		pfx.decrypt(PWD.toCharArray());
		PrivateKey rsaKey = pfx.getPrivateKey();
		// The RSA user's certificate is also signed with the SM2 CA key, so both users chain to
		// the one root.
		rsaCert = X509CertValidatorTest.issue("CN=RSA User", pfx.getCerts()[0].getPublicKey(), "CN=CA", ca.getPrivate(), "sm3WithSM2Encryption", 3, -1000, 86400000);
		pfxFile = P12FileKit.RSACombineP12File(new X509Cert(rsaCert), rsaKey, PWD, path("user.pfx", new byte[0]));

		castle = new Castle();
		castle.initCertAppContext(pfxFile, PWD, sm2File, PWD);
	}

	@AfterClass
	public static void clear()
	{
		X509CertValidator.clearTrustCertsMap();
	}

	/**
	 * Writes data to a file in the class's temporary folder and returns the file's path; an empty
	 * array gives an empty file.
	 */
	private static String path(String name, byte[] data) throws Exception
	{
		String path = new File(tmp.getRoot(), name).getPath();
		FileHelper.write(path, data);
		return path;
	}

	@Test
	public void signAndVerify() throws Exception
	{
		String src = path("src.txt", MSG.getBytes("UTF-8"));
		String changed = path("changed.txt", "changed".getBytes());
		// null runs the overloads without an algorithm; the certificate check expects those and
		// sm3 to sign with the SM2 key, and both sha algorithms with the RSA key.
		for (String alg : new String[] {null, "sm3WithSM2Encryption", "sha1WithRSAEncryption", "sha256WithRSAEncryption"}) {
			String signed = alg == null ? castle.signData(MSG) : castle.signData(alg, MSG);
			assertEquals(MSG, castle.verifySignedData(signed));
			assertArrayEquals(alg != null && alg.startsWith("sha") ? rsaCert : sm2Cert, castle.getCertificate(signed));

			String detached = alg == null ? castle.signDataDetached(MSG) : castle.signDataDetached(alg, MSG);
			assertTrue(castle.verifyDetachedSignedData(detached, MSG));
			assertFalse(castle.verifyDetachedSignedData(detached, "changed"));

			// verifySignedFile takes a path, so the attached signature text is written to
			// signed.p7 first.
			String signedFile = path("signed.p7", (alg == null ? castle.signFile(src) : castle.signFile(alg, src)).getBytes());
			assertTrue(castle.verifySignedFile(signedFile, src));
			assertFalse(castle.verifySignedFile(signedFile, changed));

			detached = alg == null ? castle.signFileDetached(src) : castle.signFileDetached(alg, src);
			assertTrue(castle.verifyDetachedSignedFile(detached, src));
			assertFalse(castle.verifyDetachedSignedFile(detached, changed));

			// 签名值被改动
			byte[] der = Base64.decode(signed);
			// Flipping one bit of the last byte must make verifySignedData throw a PKIException
			// rather than return data.
			der[der.length - 1] ^= 1;
			try {
				castle.verifySignedData(Base64.toBase64String(der));
				fail();
			} catch (PKIException expected) {
			}
		}
	}

	@Test
	public void verifyDetachedSignedDataAU() throws Exception
	{
		String detached = castle.signDataDetached(MSG);
		// The AU check also needs the signer to chain to a trusted root: it passes once root.cer
		// is in the trust map and fails again after clearing it.
		X509CertValidator.updateTrustCertsMap(root);
		assertTrue(castle.verifyDetachedSignedDataAU(detached, MSG));
		assertFalse(castle.verifyDetachedSignedDataAU(detached, "changed"));
		X509CertValidator.clearTrustCertsMap();
		assertFalse(castle.verifyDetachedSignedDataAU(detached, MSG));
	}

	@Test
	public void envelopes() throws Exception
	{
		// Each envelope is opened with the key that matches its recipient certificate: SM4 for the
		// SM2 user, DESede for the RSA user.
		assertEquals(MSG, castle.decodeEnvelope(castle.generateEnvelope(MSG, "SM4/CBC/PKCS7Padding", sm2Cert)));
		assertEquals(MSG, castle.decodeEnvelope(castle.generateEnvelope(MSG, "DESede/CBC/PKCS7Padding", rsaCert)));
	}

	@Test
	public void contextAndDefaults() throws Exception
	{
		// A Castle on the JNI_LIB device with just the RSA container: default signing uses RSA,
		// and anything needing the SM2 key must throw.
		Castle rsaOnly = new Castle("JNI_LIB");
		rsaOnly.initCertAppContext(pfxFile, PWD, null, null);
		assertArrayEquals(rsaCert, rsaOnly.getCertificate(rsaOnly.signData(MSG)));
		assertEquals(MSG, rsaOnly.decodeEnvelope(rsaOnly.generateEnvelope(MSG, "RC4", rsaCert)));
		expectPKI(rsaOnly, "sm3WithSM2Encryption");
		expectPKI(rsaOnly, "md2WithRSAEncryption");
		// An envelope made for the SM2 user cannot be opened without the SM2 key.
		try {
			rsaOnly.decodeEnvelope(castle.generateEnvelope(MSG, "SM4/CBC/PKCS7Padding", sm2Cert));
			fail();
		} catch (PKIException expected) {
		}
		// A wrong password on either container, or no container at all, must make initialisation
		// throw.
		String[][] badContexts = {{pfxFile, "wrong", null, null}, {null, null, sm2File, "wrong"}, {null, null, null, null}};
		for (String[] c : badContexts) {
			try {
				new Castle().initCertAppContext(c[0], c[1], c[2], c[3]);
				fail();
			} catch (PKIException expected) {
			}
		}
		try {
			// An unknown device name already fails in the constructor.
			new Castle("NO_SUCH_DEVICE");
			fail();
		} catch (PKIException expected) {
		}
	}

	/**
	 * Fails the test unless signing MSG with alg throws a PKIException.
	 */
	private static void expectPKI(Castle c, String alg)
	{
		try {
			c.signData(alg, MSG);
			fail();
		} catch (PKIException expected) {
		}
	}
}
