/*
 * Runs RSASignatureImpl through a provider holding only its two classes, so every TEST lookup
 * reaches this code. It checks that SHA256withRSA signatures cross-verify with the JDK's default
 * provider, that one object can sign in pieces and again after sign, and that a non-RSA key is
 * refused. Both helpers init, feed the whole message once and finish.
 */
package cfca.sadk.jcajce.signature;

import static org.junit.Assert.*;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.Signature;
import java.security.SignatureException;

import org.junit.Test;

public class RSASignatureImplTest
{
	private static final Provider TEST = new Provider("RSASignatureImplTest", 1.0, "test")
	{
		{
			put("Signature.SHA256withRSA", RSASignatureImpl.SHA256withRSA.class.getName());
			put("Signature.SHA256withRSAinPKCS7Wrapping", RSASignatureImpl.SHA256withRSAinPKCS7Wrapping.class.getName());
		}
	};

	@Test
	public void sha256WithRSAInteroperatesWithJDK() throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair kp = generator.generateKeyPair();
		byte[] msg = "message".getBytes();

		// ours is made here and verified by the JDK; jdk goes the other way.
		byte[] ours = sign(Signature.getInstance("SHA256withRSA", TEST), kp, msg);
		assertTrue(verify(Signature.getInstance("SHA256withRSA"), kp, msg, ours));
		byte[] jdk = sign(Signature.getInstance("SHA256withRSA"), kp, msg);
		assertTrue(verify(Signature.getInstance("SHA256withRSA", TEST), kp, msg, jdk));
		assertFalse(verify(Signature.getInstance("SHA256withRSA", TEST), kp, "other".getBytes(), jdk));

		// the message in pieces, then the same object again for a second signature
		Signature pieces = Signature.getInstance("SHA256withRSA", TEST);
		pieces.initSign(kp.getPrivate());
		// "mess" plus "age" is "message"; PKCS#1 v1.5 signing is deterministic, so the bytes must
		// equal ours.
		pieces.update("xmess".getBytes(), 1, 4);
		pieces.update("age".getBytes());
		assertArrayEquals(ours, pieces.sign());
		// sign resets the object for the same key, so msg again yields ours.
		pieces.update(msg);
		assertArrayEquals(ours, pieces.sign());
	}

	@Test
	public void aKeyOfAnotherKindFailsTheSignature() throws Exception
	{
		// An EC pair; both names must end in SignatureException.
		KeyPair ec = KeyPairGenerator.getInstance("EC").generateKeyPair();
		for (String alg : new String[] {"SHA256withRSA", "SHA256withRSAinPKCS7Wrapping"}) {
			try {
				sign(Signature.getInstance(alg, TEST), ec, "message".getBytes());
				fail(alg);
			} catch (SignatureException e) {
			}
		}
	}

	private static byte[] sign(Signature signature, KeyPair kp, byte[] msg) throws Exception
	{
		signature.initSign(kp.getPrivate());
		signature.update(msg);
		return signature.sign();
	}

	private static boolean verify(Signature signature, KeyPair kp, byte[] msg, byte[] sig) throws Exception
	{
		signature.initVerify(kp.getPublic());
		signature.update(msg);
		return signature.verify(sig);
	}
}
