/*
 * Helpers around RSA envelopes. They do symmetric encryption and decryption through a fresh
 * session on each call, make random keys and IVs from one shared SecureRandom, and run RSA PKCS#1
 * v1.5 through either the BouncyCastle or the JNI session. Callers pick the backend with the
 * useJNI flag or by calling the ByJNI variant.
 */
package cfca.sadk.algorithm.util;

import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.spec.SecretKeySpec;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.lib.crypto.bcsoft.BCSoftLib;
import cfca.sadk.lib.crypto.jni.JNISoftLib;

/**
 * RSA 及与其同用的对称算法（DESede CBC/ECB、RC4）：内容加解密、密钥与向量生成、RSA 密钥加密。
 */
public final class RSAAndItsCloseSymAlgUtil
{
	private static final SecureRandom random = new SecureRandom();

	private RSAAndItsCloseSymAlgUtil()
	{
	}

	/** 对称加解密；useJNI 时由本地库会话完成 */
	public static byte[] crypto(boolean useJNI, boolean encrypt, byte[] key, byte[] data, Mechanism mechanism) throws PKIException
	{
		Session session = useJNI ? new JNISoftLib() : new BCSoftLib();
		// The key carries the mechanism's full type string, such as "DESede/CBC/PKCS7Padding", as
		// its algorithm name.
		Key secretKey = new SecretKeySpec(key, mechanism.getMechanismType());
		return encrypt ? session.encrypt(mechanism, secretKey, data) : session.decrypt(mechanism, secretKey, data);
	}

	/** DESede 为24字节密钥，RC4 与 SM4 为16字节 */
	public static byte[] generateSecretKey(String symmetricAlgorithm)
	{
		// Only names starting with DESede, in any case, get 24 bytes; every other name, including
		// unknown ones, gets 16.
		byte[] key = new byte[symmetricAlgorithm.toUpperCase().startsWith("DESEDE") ? 24 : 16];
		random.nextBytes(key);
		return key;
	}

	/** 8字节随机向量 */
	public static byte[] generateIV()
	{
		// Always 8 bytes, whatever cipher the caller uses it with.
		byte[] iv = new byte[8];
		random.nextBytes(iv);
		return iv;
	}

	/** RSA PKCS#1 v1.5：encrypt 为 true 时加密，否则解密 */
	public static byte[] rsaEncrypt(boolean encrypt, Key key, byte[] data) throws PKIException
	{
		return rsaCrypto(new BCSoftLib(), encrypt, key, data);
	}

	public static byte[] rsaEncryptByJNI(boolean encrypt, Key key, byte[] data) throws PKIException
	{
		return rsaCrypto(new JNISoftLib(), encrypt, key, data);
	}

	private static byte[] rsaCrypto(Session session, boolean encrypt, Key key, byte[] data) throws PKIException
	{
		// Both the BouncyCastle and JNI paths use the same RSA mechanism, so they differ only in
		// the session that runs it.
		Mechanism rsa = new Mechanism("RSA/ECB/PKCS1PADDING");
		return encrypt ? session.encrypt(rsa, key, data) : session.decrypt(rsa, key, data);
	}
}
