/*
 * The two file readers follow the same steps: read the whole file through FileHelper, load the
 * container, decrypt it with the password, and return its private key.
 */
package cfca.sadk.util;

import java.security.KeyPair;
import java.security.PrivateKey;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2PrivateKey;
import cfca.sadk.asn1.pkcs.PKCS12;
import cfca.sadk.asn1.pkcs.PKCS12_SM2;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.system.FileHelper;

/**
 * 密钥工具：生成密钥对，从 PFX 文件与 SM2 密钥文件取私钥。
 */
public final class KeyUtil
{
	private KeyUtil()
	{
	}

	/** 由会话生成 RSA 或 SM2 密钥对 */
	public static KeyPair generateKeyPair(Mechanism mechanism, int keySize, Session session) throws PKIException
	{
		// Generation is done entirely by the session; this method only passes the mechanism and
		// key size along.
		return session.generateKeyPair(mechanism, keySize);
	}

	/** RSA PFX 文件（DER 或 Base64）的私钥 */
	public static PrivateKey getPrivateKeyFromPFX(String pfxFilePath, String password) throws PKIException
	{
		PKCS12 pfx = new PKCS12();
		pfx.load(read(pfxFilePath));
		// toCharArray is called on password directly, so a null password throws
		// NullPointerException.
		pfx.decrypt(password.toCharArray());
		return pfx.getPrivateKey();
	}

	/** SM2 密钥文件（DER 或 Base64）的私钥 */
	public static SM2PrivateKey getPrivateKeyFromSM2(String sm2FilePath, String password) throws PKIException
	{
		PKCS12_SM2 sm2 = new PKCS12_SM2();
		sm2.load(read(sm2FilePath));
		// Unlike the PFX path, the SM2 container takes the password as a String.
		sm2.decrypt(password);
		return sm2.getPrivateKey();
	}

	private static byte[] read(String path) throws PKIException
	{
		try {
			return FileHelper.read(path);
		} catch (Exception e) {
			// Any read failure, including a missing file, becomes PKIException with the path in
			// its message.
			throw new PKIException("key file read failure: " + path, e);
		}
	}
}
