/*
 * encrypt and decrypt are the two halves of a raw PKCS#1 v1.5 signature. The signer pads a
 * DigestInfo and encrypts it with the private key. The verifier recovers it with the public key
 * and compares it byte for byte using isRSAHashEqual.
 */
package cfca.sadk.signature.rsa;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.MessageDigest;

import javax.crypto.Cipher;

/**
 * RSA 签名块的 PKCS#1 v1.5 处理：私钥加密（块类型 1）、公钥解密，以及 DigestInfo 的比较。
 */
public final class RSAPackageUtil
{
	private RSAPackageUtil()
	{
	}

	/** 用私钥对数据（通常为 DER 编码的 DigestInfo）做块类型 1 填充并加密 */
	public static byte[] encrypt(byte[] data, PrivateKey privateKey) throws Exception
	{
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, privateKey);
		return cipher.doFinal(data);
	}

	/** 用公钥解密签名并去除填充 */
	public static byte[] decrypt(byte[] signature, PublicKey publicKey) throws Exception
	{
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, publicKey);
		return cipher.doFinal(signature);
	}

	public static boolean isRSAHashEqual(byte[] decrypted, byte[] derDigestInfo)
	{
		// Compares byte for byte; arrays of different lengths give false.
		return MessageDigest.isEqual(decrypted, derDigestInfo);
	}
}
