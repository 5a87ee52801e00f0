/*
 * Tests the P12FileKit key-file workflow for SM2 and RSA. Each workflow generates a
 * password-protected key file, derives a PKCS#10 request from it, has a throwaway CA issue a
 * certificate for the request's public key, and combines the key file and certificate into a
 * container. It then reloads the container and checks that the private key and subject survive.
 * The session and issue helpers are shared with P10RequestTest, and keyFileErrors checks refusals
 * for wrong passwords, bad inputs and the wrong container format.
 */
package cfca.sadk.util;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2PrivateKey;
import cfca.sadk.asn1.pkcs.PKCS12;
import cfca.sadk.asn1.pkcs.PKCS12_SM2;
import cfca.sadk.lib.crypto.JCrypto;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.x509.certificate.X509Cert;
import cfca.sadk.x509.certificate.X509CertGenerator;

public class P12FileKitTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Initialises the device before opening a session on it; it is called anew by every test that
	 * needs a session.
	 */
	static Session session(String device) throws PKIException
	{
		JCrypto.getInstance().initialize(device, null);
		return JCrypto.getInstance().openSession(device);
	}

	/** X509CertGenerator 为 subjectKey 签发证书，CA 密钥与其同类型 */
	static X509Cert issue(PublicKey subjectKey, Session s) throws PKIException
	{
		// The CA key type follows the subject key's algorithm name, and a fresh CA key pair is
		// generated on every call, so the issued certificate chains to no key the test keeps.
		boolean sm2 = "SM2".equals(subjectKey.getAlgorithm());
		KeyPair ca = KeyUtil.generateKeyPair(new Mechanism(sm2 ? "SM2" : "RSA"), 1024, s);
		X509CertGenerator gen = new X509CertGenerator();
		gen.setIssuer("CN=Test CA,C=CN");
		// The fixed subject and serial 7 are what the workflows assert after combining.
		gen.setSubject("CN=Test User,C=CN");
		gen.setSerialNumber(BigInteger.valueOf(7));
		gen.setNotBefore(new Date());
		gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		gen.setPublicKey(subjectKey);
		gen.setSignatureAlg(sm2 ? "sm3WithSM2Encryption" : "sha256WithRSAEncryption");
		return new X509Cert(gen.generateX509Cert(ca.getPrivate(), s));
	}

	@Test
	public void sm2KeyFileWorkflow() throws Exception
	{
		String keyFile = P12FileKit.SM2GenerateKeyPair(256, "pass123");
		PKCS12_SM2 sm2 = new PKCS12_SM2();
		sm2.load(keyFile.getBytes());
		sm2.decrypt("pass123");
		SM2PrivateKey key = sm2.getPrivateKey();
		// The freshly generated SM2 key file already holds a certificate whose public key matches
		// the private key.
		assertArrayEquals(key.getSM2PublicKey().getEncoded(), sm2.getPublicCert()[0].getPublicKey().getEncoded());

		String p10 = P12FileKit.SM2GenerateP10(keyFile, "pass123");
		P10Request request = new P10Request();
		assertTrue(request.isP10RequestSignatureValid(p10.getBytes()));
		assertArrayEquals(key.getSM2PublicKey().getEncoded(), request.getPublicKey().getEncoded());

		X509Cert cert = issue(request.getPublicKey(), session("JSOFT_LIB"));
		String combined = P12FileKit.SM2CombineP12(keyFile, Base64.toBase64String(cert.getEncoded()), "pass123");
		sm2 = new PKCS12_SM2();
		sm2.load(combined.getBytes());
		sm2.decrypt("pass123");
		// SM2 keys are compared by their private scalar d, read through getDByInt.
		assertEquals(key.getDByInt(), sm2.getPrivateKey().getDByInt());
		assertEquals("CN=Test User,C=CN", sm2.getPublicCert()[0].getSubjectX500Name().toString());

		// SM2CombineP12File writes to the given path and returns it, and the key is then reread
		// from disk with the password.
		String path = P12FileKit.SM2CombineP12File(cert, key, "pass123", tmp.newFile("k.sm2").getPath());
		assertEquals(key.getDByInt(), KeyUtil.getPrivateKeyFromSM2(path, "pass123").getDByInt());
	}

	@Test
	public void rsaKeyFileWorkflow() throws Exception
	{
		String keyFile = P12FileKit.RSAGenerateKeyPair(1024, "pass123");
		PKCS12 pfx = new PKCS12();
		pfx.load(keyFile.getBytes());
		pfx.decrypt("pass123".toCharArray());
		PrivateKey key = pfx.getPrivateKey();

		String p10 = P12FileKit.RSAGenerateP10(keyFile, "pass123");
		P10Request request = new P10Request();
		assertTrue(request.isP10RequestSignatureValid(p10.getBytes()));
		assertArrayEquals(pfx.getCerts()[0].getPublicKey().getEncoded(), request.getPublicKey().getEncoded());
		assertEquals("sha256WithRSAEncryption", request.getSignatureAlgorithm());
		assertEquals(1024, request.getKeySize());

		X509Cert cert = issue(request.getPublicKey(), session("JSOFT_LIB"));
		String combined = P12FileKit.RSACombineP12(keyFile, Base64.toBase64String(cert.getEncoded()), "pass123");
		pfx = new PKCS12();
		// The combined RSA output is Base64-decoded before loading, while the generated key file
		// above is loaded straight from its text bytes.
		pfx.load(Base64.decode(combined));
		pfx.decrypt("pass123".toCharArray());
		// The recovered RSA private key must be equal to the one read from the original key file.
		assertEquals(key, pfx.getPrivateKey());
		assertEquals("CN=Test User,C=CN", pfx.getCerts()[0].getSubjectX500Name().toString());

		String path = P12FileKit.RSACombineP12File(cert, key, "pass123", tmp.newFile("k.pfx").getPath());
		assertEquals(key, KeyUtil.getPrivateKeyFromPFX(path, "pass123"));
		// The JDK's own PKCS12 KeyStore must also read the written file; the first alias is used
		// because the file holds a single entry.
		java.security.KeyStore store = java.security.KeyStore.getInstance("PKCS12");
		store.load(new java.io.FileInputStream(path), "pass123".toCharArray());
		assertEquals(key, store.getKey(store.aliases().nextElement(), "pass123".toCharArray()));
	}

	@Test
	public void keyFileErrors() throws Exception
	{
		// Both key files are generated once and shared by several failure cases below.
		String sm2File = P12FileKit.SM2GenerateKeyPair(256, "pass123");
		String rsaFile = P12FileKit.RSAGenerateKeyPair(2048, "pass123");
		expectFailure(() -> P12FileKit.SM2GenerateP10(sm2File, "wrong"));
		expectFailure(() -> P12FileKit.RSAGenerateP10(rsaFile, "wrong"));
		expectFailure(() -> P12FileKit.SM2CombineP12(sm2File, "not a certificate", "pass123"));
		expectFailure(() -> P12FileKit.SM2GenerateP10(null, "pass123"));
		expectFailure(() -> P12FileKit.RSACombineP12(null, "x", "pass123"));
		// A 512-bit RSA key request is expected to be refused.
		expectFailure(() -> P12FileKit.RSAGenerateKeyPair(512, "pass123"));
		String path = tmp.newFile("k.sm2").getPath();
		// With the correct password the SM2 file on disk reads back, but a wrong password, or
		// reading the same file as a PFX, must fail.
		cfca.sadk.system.FileHelper.write(path, sm2File.getBytes());
		assertNotNull(KeyUtil.getPrivateKeyFromSM2(path, "pass123"));
		expectFailure(() -> KeyUtil.getPrivateKeyFromSM2(path, "wrong"));
		expectFailure(() -> KeyUtil.getPrivateKeyFromPFX(path, "pass123"));
	}

	/**
	 * Works like Runnable but may throw checked exceptions, so lambdas calling the kit's throwing
	 * methods fit it.
	 */
	interface Call
	{
		void run() throws Exception;
	}

	/**
	 * Passes only when the call throws PKIException; any other exception propagates and fails the
	 * test.
	 */
	static void expectFailure(Call call) throws Exception
	{
		try {
			call.run();
			fail("PKIException expected");
		} catch (PKIException e) {
			// 预期
		}
	}
}
