/*
 * Tests X509CertValidator's static trust map and the certificates it checks against it. Before the
 * class, two self-signed roots (SM2 and RSA) and two leaves with the same SM2 key are issued, one
 * under each root. Each test loads roots into the trust map from a file, a folder or a list of
 * paths, then reads verifyCertificate's result codes: 0 for a trusted, current certificate, 1 when
 * not yet valid, 2 when expired, 3 when no trusted issuer is loaded and 4 when the signature does
 * not verify. The map is cleared after every test so loads never carry over. issue and session are
 * also used by CastleTest to build its CA.
 */
package com.lorvatix.toolkit;

import static org.junit.Assert.*;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Date;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.util.Arrays;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.lib.crypto.JCrypto;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.system.FileHelper;
import cfca.sadk.x509.certificate.X509CRLGenerator;
import cfca.sadk.x509.certificate.X509CertGenerator;
import cfca.sm2rsa.common.PKIException;

public class X509CertValidatorTest
{
	/**
	 * One day in milliseconds, used for the validity offsets passed to issue.
	 */
	private static final long DAY = 86400000L;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static Session session;
	/**
	 * leafKeys is the subject key of every leaf, so the leaves differ in issuer, serial and dates,
	 * not in key.
	 */
	private static KeyPair sm2Root, rsaRoot, leafKeys;
	private static byte[] sm2RootCert, rsaRootCert, leaf, rsaLeaf;

	/** 由 issuerKey 签发的证书，带主题密钥标识 */
	static byte[] issue(String subject, PublicKey subjectKey, String issuer, PrivateKey issuerKey, String alg, long serial, long from,
			long to) throws Exception
	{
		X509CertGenerator gen = new X509CertGenerator();
		gen.setSerialNumber(BigInteger.valueOf(serial));
		gen.setSubject(subject);
		gen.setIssuer(issuer);
		// from and to are millisecond offsets from now, so -DAY and DAY give a window that started
		// a day ago and ends in a day.
		gen.setNotBefore(new Date(System.currentTimeMillis() + from));
		gen.setNotAfter(new Date(System.currentTimeMillis() + to));
		gen.setPublicKey(subjectKey);
		// The subject key identifier is the SHA-1 digest of the subject key's encoding.
		gen.addExtension(new Extension(Extension.subjectKeyIdentifier, false,
				new SubjectKeyIdentifier(MessageDigest.getInstance("SHA-1").digest(subjectKey.getEncoded())).getEncoded()));
		gen.setSignatureAlg(alg);
		// Each call goes through session(), which initialises the library and opens a new session.
		return gen.generateX509Cert(issuerKey, session());
	}

	@BeforeClass
	public static void makeCerts() throws Exception
	{
		session = session();
		sm2Root = session.generateKeyPair(new Mechanism("SM2"), 256);
		rsaRoot = session.generateKeyPair(new Mechanism("RSA"), 1024);
		leafKeys = session.generateKeyPair(new Mechanism("SM2"), 256);
		// Each root signs itself; leaf (serial 10) is issued by the SM2 root, rsaLeaf (serial 11)
		// by the RSA root with sha1.
		sm2RootCert = issue("CN=SM2 Root", sm2Root.getPublic(), "CN=SM2 Root", sm2Root.getPrivate(), "sm3WithSM2Encryption", 1, -DAY, DAY);
		rsaRootCert = issue("CN=RSA Root", rsaRoot.getPublic(), "CN=RSA Root", rsaRoot.getPrivate(), "sha256WithRSAEncryption", 2, -DAY, DAY);
		leaf = issue("CN=Leaf", leafKeys.getPublic(), "CN=SM2 Root", sm2Root.getPrivate(), "sm3WithSM2Encryption", 10, -DAY, DAY);
		rsaLeaf = issue("CN=RSA Leaf", leafKeys.getPublic(), "CN=RSA Root", rsaRoot.getPrivate(), "sha1WithRSAEncryption", 11, -DAY, DAY);
	}

	static Session session() throws Exception
	{
		// The library is initialised for JSOFT_LIB before a session on it is opened.
		JCrypto.getInstance().initialize("JSOFT_LIB", null);
		return JCrypto.getInstance().openSession("JSOFT_LIB");
	}

	@After
	public void clear()
	{
		X509CertValidator.clearTrustCertsMap();
	}

	private String write(String name, byte[] data) throws Exception
	{
		File file = new File(tmp.getRoot(), name);
		// Parent folders are created so names such as dir/sm2.cer can be written.
		file.getParentFile().mkdirs();
		FileHelper.write(file.getPath(), data);
		return file.getPath();
	}

	@Test
	public void trustFromFileFolderListAndChain() throws Exception
	{
		X509CertValidator.updateTrustCertsMap(write("root.cer", sm2RootCert));
		assertEquals(0, X509CertValidator.verifyCertificate(leaf));
		X509CertValidator.clearTrustCertsMap();
		// With the map cleared, the leaf's issuer is unknown and the code is 3.
		assertEquals(3, X509CertValidator.verifyCertificate(leaf));

		write("dir/sm2.cer", sm2RootCert);
		// The RSA root is stored Base64-encoded, so loading a folder must accept both DER and
		// Base64 files.
		write("dir/rsa.cer", cfca.sadk.util.Base64.encode(rsaRootCert));
		X509CertValidator.updateTrustCertsMap(new File(tmp.getRoot(), "dir").getPath());
		assertEquals(0, X509CertValidator.verifyCertificate(leaf));
		assertEquals(0, X509CertValidator.verifyCertificate(rsaLeaf));
		X509CertValidator.clearTrustCertsMap();

		ArrayList<String> paths = new ArrayList<String>();
		// One file holding both roots back to back must load as two trusted certificates.
		paths.add(write("chain.cer", Arrays.concatenate(rsaRootCert, sm2RootCert)));
		X509CertValidator.updateTrustCertsMap(paths);
		assertEquals(0, X509CertValidator.verifyCertificate(leaf));
		assertEquals(0, X509CertValidator.verifyCertificate(rsaLeaf));
	}

	@Test
	public void outcomes() throws Exception
	{
		X509CertValidator.updateTrustCertsMap(write("root.cer", sm2RootCert));
		PrivateKey root = sm2Root.getPrivate();
		// Validity from one to two days ahead gives 1; a window that closed a day ago gives 2.
		assertEquals(1, X509CertValidator.verifyCertificate(issue("CN=Later", leafKeys.getPublic(), "CN=SM2 Root", root, "sm3WithSM2Encryption", 12, DAY, 2 * DAY)));
		assertEquals(2, X509CertValidator.verifyCertificate(issue("CN=Old", leafKeys.getPublic(), "CN=SM2 Root", root, "sm3WithSM2Encryption", 13, -2 * DAY, -DAY)));
		// rsaLeaf's RSA root is not loaded here, so the code is 3.
		assertEquals(3, X509CertValidator.verifyCertificate(rsaLeaf));
		// forged names the SM2 root as issuer but is signed with the leaf's own key, so its
		// signature fails and the code is 4.
		byte[] forged = issue("CN=Forged", leafKeys.getPublic(), "CN=SM2 Root", leafKeys.getPrivate(), "sm3WithSM2Encryption", 14, -DAY, DAY);
		assertEquals(4, X509CertValidator.verifyCertificate(forged));
		assertTrue(X509CertValidator.validateCertSignature(leaf));
		assertFalse(X509CertValidator.validateCertSignature(forged));
		// validateCertSignature also answers false when the issuer is not in the trust map.
		assertFalse(X509CertValidator.validateCertSignature(rsaLeaf));
		// an RSA signature under the name of the SM2 root: its key cannot have made it
		byte[] foreign = issue("CN=Foreign", leafKeys.getPublic(), "CN=SM2 Root", rsaRoot.getPrivate(), "sha256WithRSAEncryption", 15, -DAY, DAY);
		assertEquals(4, X509CertValidator.verifyCertificate(foreign));
		assertFalse(X509CertValidator.validateCertSignature(foreign));
	}

	@Test
	public void verifyCertByCRL() throws Exception
	{
		// A CRL from the SM2 root revoking serial 10, the serial of leaf.
		X509CRLGenerator gen = new X509CRLGenerator();
		gen.setIssuer("CN=SM2 Root");
		gen.setThisUpdate(new Date());
		gen.setNextUpdate(new Date(System.currentTimeMillis() + DAY));
		gen.setSignatureAlg("sm3WithSM2Encryption");
		gen.addRevokeCert(BigInteger.valueOf(10), new Date());
		String crl = write("root.crl", gen.generateCRL(sm2Root.getPrivate(), session));
		// false marks a revoked certificate; rsaLeaf has serial 11 and passes.
		assertFalse(X509CertValidator.verifyCertByCRL(leaf, crl));
		assertTrue(X509CertValidator.verifyCertByCRL(rsaLeaf, crl));
	}

	@Test
	public void errorPaths() throws Exception
	{
		try {
			// A file with no certificate in it makes loading throw.
			X509CertValidator.updateTrustCertsMap(write("bad.cer", "no certificate".getBytes()));
			fail();
		} catch (PKIException expected) {
		}
		try {
			// Bytes that cannot parse as a certificate make verifyCertificate throw rather than
			// return a code.
			X509CertValidator.verifyCertificate(new byte[] {0x30, 1, 2});
			fail();
		} catch (PKIException expected) {
		}
	}
}
