/*
 * Tests round trips of CMS enveloped data through EnvelopeUtil. Messages and files are enveloped
 * for RSA and SM2 recipient certificates under several symmetric ciphers, then opened with each
 * recipient's private key and compared with the plaintext. The class-level setup initialises the
 * software and JNI devices once, generates the key pairs and certificates, and fills BIG, so every
 * test depends on setUp having run first. File tests write into a per-test temporary folder, and
 * the refusal test checks that rejected inputs throw PKIException and leave no output file behind.
 */
package cfca.sadk.util;

import static org.junit.Assert.*;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Random;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.BEROctetString;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKCS7EnvelopedData;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.lib.crypto.JCrypto;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.x509.certificate.X509Cert;
import cfca.sadk.x509.certificate.X509CertGenerator;

public class EnvelopeUtilTest
{
	/**
	 * session is the "JSOFT_LIB" session and jni is the "JNI_LIB" one; several tests envelope on
	 * one device and open on the other to check that both read the same format.
	 */
	public static Session session, jni;
	public static KeyPair rsa1, rsa2, sm2;
	public static X509Cert rsaCert1, rsaCert2, sm2Cert;
	/** larger than FileAndBufferConfig.BIG_FILE_BUFFER */
	public static final byte[] BIG = new byte[200001];

	/**
	 * TemporaryFolder makes a fresh folder before each test and deletes it afterwards, so files
	 * from one test never reach another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void setUp() throws Exception
	{
		// A device must be initialised before openSession can open it, so both initialise calls
		// come before the two openSession calls.
		JCrypto.getInstance().initialize("JSOFT_LIB", null);
		JCrypto.getInstance().initialize("JNI_LIB", null);
		session = JCrypto.getInstance().openSession("JSOFT_LIB");
		jni = JCrypto.getInstance().openSession("JNI_LIB");
		rsa1 = session.generateKeyPair(new Mechanism("RSA"), 1024);
		rsa2 = session.generateKeyPair(new Mechanism("RSA"), 1024);
		sm2 = session.generateKeyPair(new Mechanism("SM2"), 256);
		// Serials 1 to 3 give each certificate its own subject ("CN=Receiver 1" and so on); each
		// certificate is signed by its own subject key.
		rsaCert1 = cert(rsa1, "sha256WithRSAEncryption", 1, true);
		rsaCert2 = cert(rsa2, "sha256WithRSAEncryption", 2, true);
		sm2Cert = cert(sm2, "sm3WithSM2Encryption", 3, true);
		// The fixed seed 8 makes BIG the same bytes on every run, so a failure reproduces exactly.
		new Random(8).nextBytes(BIG);
	}

	/**
	 * Builds a certificate valid for one day and signed by the subject's own private key through
	 * the software session; when withKeyId is true it adds a non-critical subject key identifier
	 * equal to the SHA-1 of the encoded public key, and refusals builds one with false and expects
	 * enveloping for it to be refused.
	 */
	public static X509Cert cert(KeyPair kp, String sigAlg, int sn, boolean withKeyId) throws Exception
	{
		X509CertGenerator g = new X509CertGenerator();
		g.setSerialNumber(BigInteger.valueOf(sn));
		g.setIssuer("CN=Test CA");
		g.setSubject("CN=Receiver " + sn);
		g.setNotBefore(new Date());
		g.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		g.setPublicKey(kp.getPublic());
		g.setSignatureAlg(sigAlg);
		if (withKeyId) {
			byte[] id = MessageDigest.getInstance("SHA-1").digest(kp.getPublic().getEncoded());
			g.addExtension(new Extension(Extension.subjectKeyIdentifier, false, new SubjectKeyIdentifier(id).getEncoded()));
		}
		return new X509Cert(g.generateX509Cert(kp.getPrivate(), session));
	}

	/** 开启信封文件，返回所得明文 */
	public static byte[] openFile(File env, KeyPair kp, X509Cert cert, Session s) throws Exception
	{
		// The plaintext is written to the envelope's path plus ".out", which lies inside the
		// temporary folder and is removed with it.
		File out = new File(env.getPath() + ".out");
		EnvelopeUtil.openEnvelopedFile(env.getPath(), out.getPath(), kp.getPrivate(), cert, s);
		return Files.readAllBytes(out.toPath());
	}

	@Test
	public void messageForTwoRSAReceivers() throws Exception
	{
		byte[] data = "信封内容 envelope".getBytes("UTF-8");
		for (String alg : new String[] {"DESede/CBC/PKCS7Padding", "DESede/ECB/PKCS7Padding", "RC4"}) {
			byte[] env = EnvelopeUtil.envelopeMessage(data, alg, new X509Cert[] {rsaCert1, rsaCert2});
			// envelopeMessage returns Base64 text, so it is decoded before CMSEnvelopedData parses
			// it, and the content-encryption OID must match the MECH_OID entry for alg.
			assertEquals(PKCS7EnvelopedData.MECH_OID.get(alg).toString(), new CMSEnvelopedData(Base64.decode(env)).getEncryptionAlgOID());
			// Each of the two recipients must open the same envelope on its own, using only its
			// own key and certificate.
			assertArrayEquals(alg, data, EnvelopeUtil.openEvelopedMessage(env, rsa1.getPrivate(), rsaCert1, session));
			assertArrayEquals(alg, data, EnvelopeUtil.openEvelopedMessage(env, rsa2.getPrivate(), rsaCert2, session));
		}
	}

	@Test
	public void messageForSM2Receiver() throws Exception
	{
		byte[] data = "SM2 envelope".getBytes("UTF-8");
		for (String alg : new String[] {"SM4/CBC/PKCS7Padding", "SM4/ECB/PKCS7Padding"}) {
			byte[] env = EnvelopeUtil.envelopeMessage(data, alg, new X509Cert[] {sm2Cert});
			assertArrayEquals(alg, data, EnvelopeUtil.openEvelopedMessage(env, sm2.getPrivate(), sm2Cert, session));
		}
	}

	@Test
	public void isRecipient() throws Exception
	{
		byte[] env = EnvelopeUtil.envelopeMessage(BIG, "DESede/CBC/PKCS7Padding", new X509Cert[] {rsaCert1});
		assertTrue(EnvelopeUtil.isRecipient(rsaCert1, env));
		// rsaCert2 is not among the recipient infos, so isRecipient returns false and opening with
		// its key must throw PKIException.
		assertFalse(EnvelopeUtil.isRecipient(rsaCert2, env));
		try {
			EnvelopeUtil.openEvelopedMessage(env, rsa2.getPrivate(), rsaCert2, session);
			fail("not a receiver");
		} catch (PKIException e) {
		}
	}

	@Test
	public void messageWithJNISession() throws Exception
	{
		Object[][] cases = {{rsa1, rsaCert1, "DESede/CBC/PKCS7Padding"}, {rsa1, rsaCert1, "DESede/ECB/PKCS7Padding"},
				{rsa1, rsaCert1, "RC4"}, {sm2, sm2Cert, "SM4/CBC/PKCS7Padding"}};
		for (Object[] c : cases) {
			KeyPair kp = (KeyPair) c[0];
			X509Cert cert = (X509Cert) c[1];
			// Enveloped on the JNI session and then opened on both devices, which checks that the
			// two produce and read compatible data.
			byte[] env = EnvelopeUtil.envelopeMessage(BIG, (String) c[2], new X509Cert[] {cert}, jni);
			assertArrayEquals(BIG, EnvelopeUtil.openEvelopedMessage(env, kp.getPrivate(), cert, jni));
			assertArrayEquals(BIG, EnvelopeUtil.openEvelopedMessage(env, kp.getPrivate(), cert, session));
		}
	}

	@Test
	public void bigFileForRSAAndSM2Receivers() throws Exception
	{
		File src = tmp.newFile("src.bin");
		Files.write(src.toPath(), BIG);
		// Each row is {key pair, certificate, cipher, session}; together the rows cover every
		// cipher, and both devices for RC4 and SM4/CBC.
		Object[][] cases = {{rsa1, rsaCert1, "DESede/CBC/PKCS7Padding", session}, {rsa1, rsaCert1, "DESede/ECB/PKCS7Padding", jni},
				{rsa1, rsaCert1, "RC4", session}, {rsa1, rsaCert1, "RC4", jni}, {sm2, sm2Cert, "SM4/CBC/PKCS7Padding", session},
				{sm2, sm2Cert, "SM4/CBC/PKCS7Padding", jni}, {sm2, sm2Cert, "SM4/ECB/PKCS7Padding", session}};
		for (Object[] c : cases) {
			KeyPair kp = (KeyPair) c[0];
			X509Cert cert = (X509Cert) c[1];
			File env = tmp.newFile();
			EnvelopeUtil.envelopeFile(src.getPath(), env.getPath(), (String) c[2], new X509Cert[] {cert}, (Session) c[3]);
			// The file form is parsed as raw DER, unlike the Base64 message form, and its inner
			// encrypted content type must be id-data.
			assertEquals(PKCSObjectIdentifiers.data, EnvelopedData.getInstance(ContentInfo.getInstance(Files.readAllBytes(env.toPath())).getContent())
					.getEncryptedContentInfo().getContentType());
			assertArrayEquals((String) c[2], BIG, openFile(env, kp, cert, (Session) c[3]));
		}
		File env = tmp.newFile();
		// The overload without a Session must also write a file that the software session can
		// open.
		EnvelopeUtil.envelopeFile(src.getPath(), env.getPath(), "SM4/CBC/PKCS7Padding", new X509Cert[] {sm2Cert});
		assertArrayEquals(BIG, openFile(env, sm2, sm2Cert, session));
	}

	/** 另一方以 BER 不定长编码、内容分片写出的信封文件 */
	@Test
	public void berFileWithContentInPieces() throws Exception
	{
		// Counts the process's open descriptors through /proc/self/fd, which only Linux provides;
		// the count must be the same at the end, so a stream left open by openEnvelopedFile fails
		// the test.
		int openFiles = new File("/proc/self/fd").list().length;
		for (String alg : new String[] {"DESede/CBC/PKCS7Padding", "DESede/ECB/PKCS7Padding", "RC4"}) {
			// A normal envelope is re-encoded with its ciphertext split into 1000-byte BER chunks.
			// For example, DESede pads the 200001 bytes to 200008, which gives 200 full chunks and
			// one of 8 bytes, while RC4 keeps 200001 bytes, giving 200 chunks and one of 1 byte.
			ContentInfo ci = ContentInfo.getInstance(Base64.decode(EnvelopeUtil.envelopeMessage(BIG, alg, new X509Cert[] {rsaCert1})));
			EnvelopedData ed = EnvelopedData.getInstance(ci.getContent());
			EncryptedContentInfo eci = ed.getEncryptedContentInfo();
			eci = new EncryptedContentInfo(eci.getContentType(), eci.getContentEncryptionAlgorithm(),
					new BEROctetString(eci.getEncryptedContent().getOctets(), 1000));
			// The envelope is rebuilt with the original recipient infos but no originator info or
			// unprotected attributes, then written out in indefinite-length BER.
			ci = new ContentInfo(ci.getContentType(), new EnvelopedData(null, ed.getRecipientInfos(), eci, (ASN1Set) null));
			File env = tmp.newFile();
			Files.write(env.toPath(), ci.getEncoded(ASN1Encoding.BER));
			assertArrayEquals(alg, BIG, openFile(env, rsa1, rsaCert1, session));
			assertArrayEquals(alg, BIG, openFile(env, rsa1, rsaCert1, jni));
		}
		assertEquals(openFiles, new File("/proc/self/fd").list().length);
	}

	@Test
	public void refusals() throws Exception
	{
		X509Cert[] rsa = {rsaCert1};
		X509Cert[] sm = {sm2Cert};
		File empty = tmp.newFile("empty");
		String out = empty.getPath() + ".env";
		// Each row is {data, cipher, recipients, session}. A null data selects envelopeFile on the
		// empty file, and a null session selects the overload without a Session. The rows cover
		// empty data, AES, which is not among the ciphers used elsewhere, DESede paired with an
		// SM2 certificate, a certificate without a key identifier, and an empty file.
		Object[][] cases = {{new byte[0], "RC4", rsa, null}, {new byte[0], "RC4", rsa, session}, {"x".getBytes(), "AES/CBC/PKCS7Padding", rsa, null},
				{"x".getBytes(), "DESede/CBC/PKCS7Padding", sm, session}, {"x".getBytes(), "RC4", new X509Cert[] {cert(rsa2, "sha256WithRSAEncryption", 4, false)}, null},
				{null, "RC4", rsa, null}, {null, "SM4/CBC/PKCS7Padding", sm, session}};
		for (Object[] c : cases) {
			try {
				if (c[0] == null && c[3] == null) {
					EnvelopeUtil.envelopeFile(empty.getPath(), out, (String) c[1], (X509Cert[]) c[2]);
				} else if (c[0] == null) {
					EnvelopeUtil.envelopeFile(empty.getPath(), out, (String) c[1], (X509Cert[]) c[2], (Session) c[3]);
				} else if (c[3] == null) {
					EnvelopeUtil.envelopeMessage((byte[]) c[0], (String) c[1], (X509Cert[]) c[2]);
				} else {
					EnvelopeUtil.envelopeMessage((byte[]) c[0], (String) c[1], (X509Cert[]) c[2], (Session) c[3]);
				}
				// This line is reached only when the call returned normally instead of refusing.
				fail("refused: " + c[1]);
			} catch (PKIException e) {
			}
		}
		// No refused file case may leave a partial output at out.
		assertFalse(new File(out).exists());
	}
}
