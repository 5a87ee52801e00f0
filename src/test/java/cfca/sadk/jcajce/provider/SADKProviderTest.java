/*
 * Exercises SADKProvider through plain JCA lookups by name: the SM3 digest, three SM2 signature
 * names, and RSA signatures whose output is a PKCS#7 signed-data structure. A second provider adds
 * SM3withRAW-SM2 straight from SM2SignatureImpl. RSA results are cross-checked with
 * PKCS7SignedData and Bouncy Castle's CMS verifier, and keys and certificates come from
 * PKCS7SignedDataTest helpers.
 */
package cfca.sadk.jcajce.provider;

import static org.junit.Assert.*;

import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.junit.BeforeClass;
import org.junit.Test;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKCS7SignedData;
import cfca.sadk.algorithm.common.PKCS7SignedDataTest;
import cfca.sadk.jcajce.signature.AlgorithmParameterImpl;
import cfca.sadk.jcajce.signature.SM2SignatureImpl;
import cfca.sadk.x509.certificate.X509Cert;

public class SADKProviderTest
{
	private static final byte[] MSG = "message".getBytes();
	/**
	 * OTHER differs from MSG only in its last byte, so verifying it catches a signature that skips
	 * the tail.
	 */
	private static final byte[] OTHER = "messagf".getBytes();

	@BeforeClass
	public static void addProvider()
	{
		// Registration is process-wide and done once for the class; getInstance without a provider
		// then finds these among all installed providers.
		Security.addProvider(new SADKProvider());
		Security.addProvider(new Provider("SM2SignatureImplTest", 1.0, "test")
		{
			{
				put("Signature.SM3withRAW-SM2", SM2SignatureImpl.SM3withRAW_SM2.class.getName());
			}
		});
	}

	@Test
	public void sm3Digest() throws Exception
	{
		assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
				Hex.toHexString(MessageDigest.getInstance("SM3").digest("abc".getBytes())));
	}

	@Test
	public void sm2Signatures() throws Exception
	{
		KeyPair kp = PKCS7SignedDataTest.session().generateKeyPair(new Mechanism("SM2"), 256);
		for (String alg : new String[] {"SM3withSM2", "SM3withRAW-Z-SM2", "SM3withRAW-SM2"}) {
			Signature signer = Signature.getInstance(alg);
			signer.initSign(kp.getPrivate());
			// Two updates, 4 bytes then the remaining 3, must sign the same as one whole update.
			signer.update(MSG, 0, 4);
			signer.update(MSG, 4, MSG.length - 4);
			byte[] sig = signer.sign();
			assertTrue(alg, verify(alg, kp, MSG, sig));
			assertFalse(alg, verify(alg, kp, OTHER, sig));
			// the same object signs the next message from its start
			signer.update(OTHER);
			assertTrue(alg, verify(alg, kp, OTHER, signer.sign()));
		}
	}

	private static boolean verify(String alg, KeyPair kp, byte[] msg, byte[] sig) throws Exception
	{
		Signature verifier = Signature.getInstance(alg);
		verifier.initVerify(kp.getPublic());
		verifier.update(msg);
		return verifier.verify(sig);
	}

	@Test
	public void rsaSignaturesInPKCS7() throws Exception
	{
		KeyPair kp = PKCS7SignedDataTest.session().generateKeyPair(new Mechanism("RSA"), 1024);
		X509Cert cert = PKCS7SignedDataTest.selfSigned(kp, "sha256WithRSAEncryption");
		KeyPair other = PKCS7SignedDataTest.session().generateKeyPair(new Mechanism("RSA"), 1024);
		for (String alg : new String[] {"SHA1withRSAinPKCS7Wrapping", "SHA256withRSAinPKCS7Wrapping"}) {
			for (boolean attached : new boolean[] {true, false}) {
				// isDERCoding false: the signature block holds the bare digest rather than its DigestInfo
				for (boolean der : new boolean[] {true, false}) {
					Signature signer = Signature.getInstance(alg);
					// Signer and verifier get the same three choices before init: attached or not,
					// the certificate, and der.
					signer.setParameter(new AlgorithmParameterImpl(attached, cert, der));
					signer.initSign(kp.getPrivate());
					// Bytes 1 to 4 of "xmess" are "mess", and with "age" they make "message",
					// equal to MSG.
					signer.update("xmess".getBytes(), 1, 4);
					signer.update("age".getBytes());
					byte[] p7 = signer.sign();

					PKCS7SignedData signedData = new PKCS7SignedData(PKCS7SignedDataTest.session());
					signedData.loadDERData(p7);
					// Attached data verifies alone, detached data needs MSG; OTHER must be
					// rejected in both cases.
					assertTrue(alg, attached ? signedData.verifyP7SignedDataAttach() : signedData.verifyP7SignedData(MSG));
					assertFalse(alg, signedData.verifyP7SignedData(OTHER));
					// Given MSG as content, Bouncy Castle's CMS verifier must accept exactly when
					// der is true.
					assertEquals(alg, der, new CMSSignedData(new CMSProcessableByteArray(MSG), p7).getSignerInfos().getSigners().iterator()
							.next().verify(new JcaSimpleSignerInfoVerifierBuilder().build(kp.getPublic())));

					Signature verifier = Signature.getInstance(alg);
					verifier.setParameter(new AlgorithmParameterImpl(attached, cert, der));
					verifier.initVerify(kp.getPublic());
					verifier.update(MSG);
					// verify takes the whole PKCS#7 output as its signature, and reinitializing
					// with another pair's public key must make it fail.
					assertTrue(alg, verifier.verify(p7));
					verifier.initVerify(other.getPublic());
					verifier.update(MSG);
					assertFalse(alg, verifier.verify(p7));
				}
			}
		}
	}
}
