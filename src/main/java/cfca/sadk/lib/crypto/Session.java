/*
 * Interface for the cryptographic operations a device offers, implemented in this code by
 * BCSoftLib and used by validators and envelope builders.
 */
package cfca.sadk.lib.crypto;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;

/**
 * 密码运算会话：由 JCrypto 按设备打开。
 */
public interface Session
{
	/** 按机制生成密钥对（RSA 或 SM2） */
	KeyPair generateKeyPair(Mechanism mechanism, int keyLength) throws PKIException;

	/** 加密：SM2 返回 C1||C3||C2 原始格式；RSA 为 PKCS#1 v1.5；对称算法的 key 为原始密钥字节的 SecretKey 或 {@link javax.crypto.spec.SecretKeySpec} */
	byte[] encrypt(Mechanism mechanism, Key key, byte[] data) throws PKIException;

	/** 解密：SM2 密文可为原始格式或 DER 格式 */
	byte[] decrypt(Mechanism mechanism, Key key, byte[] data) throws PKIException;

	/**
	 * In BCSoftLib, the stream forms buffer the whole input for SM2 and RSA and stream only for
	 * symmetric algorithms. They write to out but never close it.
	 */
	void encrypt(Mechanism mechanism, Key key, InputStream in, OutputStream out) throws PKIException;

	void decrypt(Mechanism mechanism, Key key, InputStream in, OutputStream out) throws PKIException;

	/** 签名：SM2 签名为 DER SEQUENCE {r, s}，对 SM3(Z||M) */
	byte[] sign(Mechanism mechanism, PrivateKey privateKey, byte[] data) throws PKIException;

	/**
	 * In BCSoftLib, an SM2 signature is verified over SM3(Z||M) with the default user ID.
	 */
	boolean verify(Mechanism mechanism, PublicKey publicKey, byte[] data, byte[] signature) throws PKIException;
}
