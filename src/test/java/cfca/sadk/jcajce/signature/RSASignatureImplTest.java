package cfca.sadk.jcajce.signature;

import static org.junit.Assert.*;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.Signature;

import org.junit.Test;

public class RSASignatureImplTest
{
	private static final Provider TEST = new Provider("RSASignatureImplTest", 1.0, "test")
	{
		{
			put("Signature.SHA256withRSA", RSASignatureImpl.SHA256withRSA.class.getName());
		}
	};

	@Test
	public void sha256WithRSAInteroperatesWithJDK() throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair kp = generator.generateKeyPair();
		byte[] msg = "message".getBytes();

		byte[] ours = sign(Signature.getInstance("SHA256withRSA", TEST), kp, msg);
		assertTrue(verify(Signature.getInstance("SHA256withRSA"), kp, msg, ours));
		byte[] jdk = sign(Signature.getInstance("SHA256withRSA"), kp, msg);
		assertTrue(verify(Signature.getInstance("SHA256withRSA", TEST), kp, msg, jdk));
		assertFalse(verify(Signature.getInstance("SHA256withRSA", TEST), kp, "other".getBytes(), jdk));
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
