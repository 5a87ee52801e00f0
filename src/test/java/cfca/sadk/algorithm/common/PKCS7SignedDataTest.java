/*
 * Tests PKCS7SignedData: attached SM2 signatures under matching and mismatched without-Z settings,
 * and the errors for bad input, an unsupported mechanism and attached verification of a detached
 * signature. session and selfSigned are shared helpers that SADKProviderTest also calls.
 */
package cfca.sadk.algorithm.common;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.KeyPair;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.junit.Test;

import cfca.sadk.lib.crypto.JCrypto;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.system.Mechanisms;
import cfca.sadk.x509.certificate.X509Cert;
import cfca.sadk.x509.certificate.X509CertGenerator;

public class PKCS7SignedDataTest
{
	public static Session session() throws Exception
	{
		// Calls initialize before every open, so callers need no setup of their own.
		JCrypto.getInstance().initialize("JSOFT_LIB", null);
		return JCrypto.getInstance().openSession("JSOFT_LIB");
	}

	/** 自签名证书，由 X509CertGenerator 生成 */
	public static X509Cert selfSigned(KeyPair kp, String sigAlg) throws Exception
	{
		X509CertGenerator gen = new X509CertGenerator();
		// nanoTime gives each certificate made in a run its own serial.
		gen.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
		gen.setIssuer("CN=p7 test");
		gen.setSubject("CN=p7 test");
		// Valid from one minute (60000 ms) before to one hour (3600000 ms) after creation.
		gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
		gen.setNotAfter(new Date(System.currentTimeMillis() + 3600000));
		gen.setPublicKey(kp.getPublic());
		gen.setSignatureAlg(sigAlg);
		return new X509Cert(gen.generateX509Cert(kp.getPrivate(), session()));
	}

	@Test
	public void sm2SignedDataWithAndWithoutZ() throws Exception
	{
		KeyPair kp = session().generateKeyPair(new Mechanism("SM2"), 256);
		X509Cert cert = selfSigned(kp, "sm3WithSM2Encryption");
		byte[] msg = "sm2 p7".getBytes("UTF-8");
		for (boolean withoutZ : new boolean[] {false, true}) {
			PKCS7SignedData signer = new PKCS7SignedData(session());
			// The verifier must use the signer's setting; the opposite setting, tried below with
			// other, fails, so the Z flag changes what is signed.
			signer.setSM2WithoutZ(withoutZ);
			// true embeds the message, which getSourceData returns after loading.
			byte[] p7 = signer.signP7SignedData(true, msg, Mechanisms.M_SM3_SM2, kp.getPrivate(), cert);
			PKCS7SignedData same = new PKCS7SignedData(session());
			same.setSM2WithoutZ(withoutZ);
			same.loadDERData(p7);
			assertTrue(same.verifyP7SignedDataAttach());
			assertArrayEquals(msg, same.getSourceData());
			assertArrayEquals(cert.getEncoded(), same.getSignerX509Cert().getEncoded());
			PKCS7SignedData other = new PKCS7SignedData(session());
			other.setSM2WithoutZ(!withoutZ);
			other.loadDERData(p7);
			assertFalse(other.verifyP7SignedDataAttach());
		}
	}

	@Test
	public void errorPaths() throws Exception
	{
		PKCS7SignedData p7 = new PKCS7SignedData(session());
		// Three bytes that are not DER, then a DER ContentInfo of type data rather than signed
		// data; both loads must throw PKIException.
		expectPKI(p7, new byte[] {1, 2, 3});
		expectPKI(p7, new ContentInfo(PKCSObjectIdentifiers.data, new DEROctetString(new byte[1])).getEncoded(ASN1Encoding.DER));

		KeyPair kp = session().generateKeyPair(new Mechanism("RSA"), 1024);
		X509Cert cert = selfSigned(kp, "sha256WithRSAEncryption");
		try {
			// RC4 is no signature mechanism, so packaging fails with NONSUPPORT_SIGALG.
			p7.packageSignedData(true, null, new byte[1], new byte[1], new Mechanism("RC4"), new X509Cert[] {cert});
			fail();
		} catch (PKIException e) {
			assertEquals(PKIException.NONSUPPORT_SIGALG, e.getErrCode());
		}
		// 不带原文时没有可验证的原文
		p7.loadDERData(p7.signP7SignedData(false, new byte[1], Mechanisms.M_SHA256_RSA, kp.getPrivate(), cert));
		assertNull(p7.getSourceData());
		try {
			// This throws rather than returning false.
			p7.verifyP7SignedDataAttach();
			fail();
		} catch (PKIException expected) {
		}
	}

	private static void expectPKI(PKCS7SignedData p7, byte[] data)
	{
		try {
			p7.loadDERData(data);
			fail();
		} catch (PKIException expected) {
		}
	}
}
