/*
 * Tests CRL generation and parsing. X509CRLGenerator builds a signed CRL with two revoked serials
 * and a CRL number extension, and X509CRL parses it from bytes, a file and a stream. The parsed
 * CRL must answer revocation lookups and signature checks, and the JDK's CertificateFactory reads
 * the same bytes to confirm the reason, extension and signature. Other tests check the error codes
 * for malformed input and for generator fields left unset.
 */
package cfca.sadk.x509.certificate;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.CRLReason;
import java.security.cert.CertificateFactory;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.Extension;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.system.FileHelper;

public class X509CRLTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String ISSUER = "CN=CRL CA,O=Test,C=CN";
	/**
	 * Times are truncated to whole seconds because a CRL stores only second precision, for example
	 * 1234567 ms becomes 1234000; without this the round-trip equality checks would fail.
	 */
	private final Date thisUpdate = new Date(System.currentTimeMillis() / 1000 * 1000);
	/**
	 * nextUpdate is set exactly seven days after thisUpdate.
	 */
	private final Date nextUpdate = new Date(thisUpdate.getTime() + 7 * 86400000L);

	/**
	 * Builds a CRL that revokes hex serial "1A2B" with reason keyCompromise and serial 77 with no
	 * reason, and adds cRLNumber 5; the integer is wrapped in an octet string because an extension
	 * value is carried that way.
	 */
	private byte[] crl(String alg, KeyPair ca, Session session) throws Exception
	{
		X509CRLGenerator gen = new X509CRLGenerator();
		gen.setIssuer(ISSUER);
		gen.setThisUpdate(thisUpdate);
		gen.setNextUpdate(nextUpdate);
		gen.setSignatureAlg(alg);
		gen.addRevokeCert("1A2B", thisUpdate, X509CRLGenerator.KEY_COMPROMISE);
		gen.addRevokeCert(BigInteger.valueOf(77), thisUpdate);
		gen.addExtension(new Extension(Extension.cRLNumber, false, new DEROctetString(new ASN1Integer(5))));
		return gen.generateCRL(ca.getPrivate(), session);
	}

	@Test
	public void sm2CrlFromBytes() throws Exception
	{
		Session session = X509CertGeneratorTest.session();
		KeyPair ca = session.generateKeyPair(new Mechanism("SM2"), 256);
		X509CRL crl = new X509CRL(crl("sm3WithSM2Encryption", ca, session));

		assertEquals(ISSUER, crl.getIssuer());
		assertEquals(thisUpdate, crl.getThisUpdate());
		assertEquals(nextUpdate, crl.getNextUpdate());
		assertEquals("sm3WithSM2Encryption", crl.getSignatureAlgName());
		// This is the OID of SM3 with SM2.
		assertEquals("1.2.156.10197.1.501", crl.getSignatureAlgOID());
		// String lookups ignore hex case, so "1a2b" matches the entry added as "1A2B".
		assertTrue(crl.isRevoke("1a2b"));
		assertTrue(crl.isRevoke(BigInteger.valueOf(77)));
		assertFalse(crl.isRevoke("4D00"));
		assertFalse(crl.isRevoke(BigInteger.ONE));
		assertTrue(crl.verify(ca.getPublic()));
		// A different key of the same type, or an RSA key, makes verify return false rather than
		// throw.
		assertFalse(crl.verify(session.generateKeyPair(new Mechanism("SM2"), 256).getPublic()));
		assertFalse(crl.verify(session.generateKeyPair(new Mechanism("RSA"), 1024).getPublic()));
	}

	@Test
	public void rsaCrlFromFileAndStream() throws Exception
	{
		Session session = X509CertGeneratorTest.session();
		KeyPair ca = session.generateKeyPair(new Mechanism("RSA"), 2048);
		KeyPair other = session.generateKeyPair(new Mechanism("RSA"), 2048);
		byte[] der = crl("sha1WithRSAEncryption", ca, session);
		File crlFile = tmp.newFile("ca.crl");
		FileHelper.write(crlFile.getPath(), der);

		X509CRL fromFile = new X509CRL(crlFile.getPath());
		// A CRL read from a file and one read from a stream of the same bytes must be equal and
		// re-encode to the original DER.
		X509CRL fromStream = new X509CRL(new FileInputStream(crlFile));
		assertEquals(fromFile, fromStream);
		assertArrayEquals(der, fromStream.getEncoded());
		assertEquals("sha1WithRSAEncryption", fromFile.getSignatureAlgName());
		// This is the OID of SHA-1 with RSA.
		assertEquals("1.2.840.113549.1.1.5", fromFile.getSignatureAlgOID());
		assertTrue(fromFile.isRevoke("1A2B"));
		assertFalse(fromFile.isRevoke(BigInteger.TEN));
		assertTrue(fromFile.verify(ca.getPublic()));
		assertFalse(fromFile.verify(other.getPublic()));

		// the JDK reads the same CRL: reason, extension and signature
		java.security.cert.X509CRL jdk = (java.security.cert.X509CRL) CertificateFactory.getInstance("X.509")
				.generateCRL(new ByteArrayInputStream(der));
		// The JDK looks up serial 1A2B, which is 6699, and must see reason KEY_COMPROMISE.
		assertEquals(CRLReason.KEY_COMPROMISE, jdk.getRevokedCertificate(new BigInteger("1A2B", 16)).getRevocationReason());
		assertNotNull(jdk.getExtensionValue(Extension.cRLNumber.getId()));
		// The JDK's verify throws on a bad signature, so returning normally means the check
		// passed.
		jdk.verify(ca.getPublic());

		// The static verify reads the CRL and a certificate from their files; only the CA's
		// certificate matches the key that signed the CRL.
		assertTrue(X509CRL.verify(crlFile.getPath(), certFile("ca.cer", ca, session)));
		assertFalse(X509CRL.verify(crlFile.getPath(), certFile("other.cer", other, session)));
	}

	/**
	 * Writes a self-signed certificate, with ISSUER as both subject and issuer, for the given key
	 * pair and returns its path.
	 */
	private String certFile(String name, KeyPair keys, Session session) throws Exception
	{
		byte[] cert = X509CertGeneratorTest.generator(ISSUER, ISSUER, keys, "sha256WithRSAEncryption")
				.generateX509Cert(keys.getPrivate(), session);
		File f = tmp.newFile(name);
		FileHelper.write(f.getPath(), cert);
		return f.getPath();
	}

	@Test
	public void garbageAndMissingFields() throws Exception
	{
		// {1, 2, 3} is not valid DER, and {0x30, 3, 2, 1, 1} is a SEQUENCE holding INTEGER 1,
		// which is valid DER but not a CRL; both must fail with INIT_CRL.
		for (byte[] bad : new byte[][] {{1, 2, 3}, {0x30, 3, 2, 1, 1}}) {
			try {
				new X509CRL(bad);
				fail();
			} catch (PKIException e) {
				assertEquals(PKIException.INIT_CRL, e.getErrCode());
			}
		}
		Session session = X509CertGeneratorTest.session();
		KeyPair ca = session.generateKeyPair(new Mechanism("SM2"), 256);
		X509CRLGenerator gen = new X509CRLGenerator();
		// The generator reports missing fields in the order issuer, thisUpdate, then signature
		// algorithm, and each setter moves the failure to the next code.
		assertCode(PKIException.ISSUER_NULL, gen, ca, session);
		gen.setIssuer(ISSUER);
		assertCode(PKIException.THIS_UPDATE_NULL, gen, ca, session);
		gen.setThisUpdate(thisUpdate);
		assertCode(PKIException.SIG_ALG_NULL, gen, ca, session);
		try {
			// An unsupported algorithm is rejected when it is set, not when the CRL is generated.
			gen.setSignatureAlg("sha384WithECDSA");
			fail();
		} catch (PKIException e) {
			assertEquals(PKIException.NONSUPPORT_SIGALG, e.getErrCode());
		}
		gen.setSignatureAlg("sm3WithSM2Encryption");
		// A CRL with no revoked entries and no nextUpdate still generates and verifies, and
		// getNextUpdate returns null.
		X509CRL empty = new X509CRL(gen.generateCRL(ca.getPrivate(), session));
		assertFalse(empty.isRevoke("1A2B"));
		assertNull(empty.getNextUpdate());
		assertTrue(empty.verify(ca.getPublic()));
	}

	private static void assertCode(String code, X509CRLGenerator gen, KeyPair ca, Session session)
	{
		try {
			gen.generateCRL(ca.getPrivate(), session);
			fail();
		} catch (PKIException e) {
			assertEquals(code, e.getErrCode());
		}
	}
}
