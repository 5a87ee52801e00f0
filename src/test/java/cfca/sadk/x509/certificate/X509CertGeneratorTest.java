/*
 * Tests X509CertGenerator. Certificates are built from a shared template, signed with SM2 or RSA
 * keys through a software session, and checked by parsing them with X509Cert, re-verifying the
 * signature directly and reading them with the JDK. Another test checks the error codes for
 * missing fields and an unsupported algorithm. The session and generator helpers are also used by
 * X509CRLTest.
 */
package cfca.sadk.x509.certificate;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.junit.Test;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.lib.crypto.JCrypto;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.signature.sm2.SM2SignUtil;
import cfca.sadk.util.Base64;

public class X509CertGeneratorTest
{
	static Session session() throws PKIException
	{
		// The device must be initialised before a session can be opened on it.
		JCrypto.getInstance().initialize(JCrypto.JSOFT_LIB, null);
		return JCrypto.getInstance().openSession(JCrypto.JSOFT_LIB);
	}

	/** 由 issuerKeys 签发给 subjectKeys 的证书 */
	static X509CertGenerator generator(String issuer, String subject, KeyPair subjectKeys, String alg) throws PKIException
	{
		// The template uses hex serial "1A2B", a notBefore truncated to whole seconds, and a
		// validity of one day. The signing key is not set here; whoever passes its private key to
		// generateX509Cert becomes the actual signer.
		X509CertGenerator gen = new X509CertGenerator();
		gen.setSerialNumber("1A2B");
		gen.setIssuer(issuer);
		gen.setSubject(subject);
		gen.setNotBefore(new Date(System.currentTimeMillis() / 1000 * 1000));
		gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		gen.setPublicKey(subjectKeys.getPublic());
		gen.setSignatureAlg(alg);
		return gen;
	}

	@Test
	public void sm2SelfSigned() throws Exception
	{
		Session session = session();
		KeyPair keys = session.generateKeyPair(new Mechanism("SM2"), 256);
		byte[] der = generator("CN=SM2 Root,C=CN", "CN=SM2 Root,C=CN", keys, "sm3WithSM2Encryption")
				.generateX509Cert(keys.getPrivate(), session);

		X509Cert cert = new X509Cert(der);
		assertTrue(cert.getPublicKey() instanceof SM2PublicKey);
		assertEquals(new BigInteger("1A2B", 16), cert.getSerialNumber());
		assertEquals("CN=SM2 Root,C=CN", cert.getSubjectX500Name().toString());
		// The constructor given Base64-encoded bytes must parse to the same structure as the one
		// given raw DER.
		assertEquals(cert.getCertStructure(), new X509Cert(Base64.encode(der)).getCertStructure());
		byte[] tbs = cert.getCertStructure().getTBSCertificate().getEncoded("DER");
		byte[] sig = cert.getCertStructure().getSignature().getBytes();
		// The signature is checked on the DER of the TBS part with a null user ID, and checking
		// with the ID "other" must fail.
		assertTrue(SM2SignUtil.verify(tbs, null, sig, keys.getPublic()));
		assertFalse(SM2SignUtil.verify(tbs, "other".getBytes(), sig, keys.getPublic()));
	}

	@Test
	public void rsaIssuedWithExtension() throws Exception
	{
		Session session = session();
		KeyPair ca = session.generateKeyPair(new Mechanism("RSA"), 2048);
		KeyPair user = session.generateKeyPair(new Mechanism("RSA"), 2048);
		X509CertGenerator gen = generator("CN=RSA CA,O=Test", "CN=User,O=Test", user, "sha256WithRSAEncryption");
		byte[] ski = {1, 2, 3, 4};
		// A subject key identifier is itself an OCTET STRING, so it is wrapped twice: once for its
		// own value and once as the extension's extnValue.
		gen.addExtension(new Extension(Extension.subjectKeyIdentifier, false, new DEROctetString(new DEROctetString(ski))));
		byte[] der = gen.generateX509Cert(ca.getPrivate(), session);

		X509Cert cert = new X509Cert(der);
		assertArrayEquals(user.getPublic().getEncoded(), cert.getPublicKey().getEncoded());
		assertArrayEquals(ski, cert.getSubjectKeyIdentifier().getKeyIdentifier());
		X509Certificate jdk = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(der));
		// The JDK reads the algorithm back under its own name, SHA256withRSA.
		assertEquals("SHA256withRSA", jdk.getSigAlgName());
		assertArrayEquals(new X500Name("CN=RSA CA,O=Test").getEncoded(), jdk.getIssuerX500Principal().getEncoded());
		jdk.verify(ca.getPublic());
		try {
			// Verifying with the subject's key instead of the CA's must throw SignatureException.
			jdk.verify(user.getPublic());
			fail();
		} catch (java.security.SignatureException expected) {
		}
	}

	@Test
	public void missingFieldsAndUnknownAlgorithm() throws Exception
	{
		Session session = session();
		KeyPair keys = session.generateKeyPair(new Mechanism("SM2"), 256);
		X509CertGenerator gen = new X509CertGenerator();
		gen.setIssuer("CN=A");
		// Missing fields are reported in the order subject, public key, then signature algorithm,
		// and each setter moves the failure to the next code.
		assertCode(PKIException.SUBJECT_NULL, gen, keys, session);
		gen.setSubject("CN=A");
		assertCode(PKIException.PUB_KEY_NULL, gen, keys, session);
		gen.setPublicKey(keys.getPublic());
		assertCode(PKIException.SIG_ALG_NULL, gen, keys, session);
		try {
			gen.setSignatureAlg("sha384WithECDSA");
			fail();
		} catch (PKIException e) {
			assertEquals(PKIException.NONSUPPORT_SIGALG, e.getErrCode());
		}
		// The failed setSignatureAlg leaves no algorithm set, so generation still reports
		// SIG_ALG_NULL.
		assertCode(PKIException.SIG_ALG_NULL, gen, keys, session);
	}

	private static void assertCode(String code, X509CertGenerator gen, KeyPair keys, Session session)
	{
		try {
			gen.generateX509Cert(keys.getPrivate(), session);
			fail();
		} catch (PKIException e) {
			assertEquals(code, e.getErrCode());
		}
	}
}
