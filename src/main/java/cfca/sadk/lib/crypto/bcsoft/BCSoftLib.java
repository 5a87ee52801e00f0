/*
 * Java implementation of Session built on BouncyCastle and the JDK. The mechanism type string
 * picks the algorithm: SM2, RSA, DESede/SM4 in CBC or ECB with PKCS7 padding, or RC4. The
 * byte-array and stream crypt methods share cipherStream for the symmetric cases, and the SM2
 * paths use one shared curve domain and random source.
 */
package cfca.sadk.lib.crypto.bcsoft;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.io.CipherOutputStream;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

import cfca.sadk.algorithm.common.CBCParam;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2HashZValue;
import cfca.sadk.algorithm.sm2.SM2PrivateKey;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.algorithm.sm2.SM2Result;
import cfca.sadk.algorithm.sm2.SM3Digest;
import cfca.sadk.algorithm.sm2.SM4Engine;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.signature.rsa.RSASignUtil;
import cfca.sadk.signature.sm2.SM2SignUtil;

/**
 * Java软件实现的密码会话（设备 JSOFT_LIB），运算由 BouncyCastle 与 JDK 完成。
 */
public class BCSoftLib implements Session
{
	/**
	 * Shared across instances and threads.
	 */
	private static final SecureRandom random = new SecureRandom();
	/**
	 * Built from the sm2p256v1 curve, generator and order that BCSoftSM2 uses.
	 */
	private static final ECDomainParameters SM2_DOMAIN = new ECDomainParameters(BCSoftSM2.SM2_PARAMS.getCurve(),
			BCSoftSM2.SM2_PARAMS.getG(), BCSoftSM2.SM2_PARAMS.getN());

	public KeyPair generateKeyPair(Mechanism mechanism, int keyLength) throws PKIException
	{
		String type = mechanism.getMechanismType();
		try {
			if ("SM2".equalsIgnoreCase(type)) {
				// d lies in [1, n-2], so 1 + d is nonzero modulo n. Signing needs that, because it
				// inverts 1 + d.
				BigInteger d = BigIntegers.createRandomInRange(BigInteger.ONE, SM2_DOMAIN.getN().subtract(BigInteger.valueOf(2)), random);
				SM2PrivateKey privateKey = new SM2PrivateKey(d);
				return new KeyPair(privateKey.getSM2PublicKey(), privateKey);
			}
			if ("RSA".equalsIgnoreCase(type)) {
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
				// keyLength is used only for RSA; the SM2 branch ignores it.
				generator.initialize(keyLength, random);
				return generator.generateKeyPair();
			}
		} catch (Exception e) {
			throw new PKIException("KeyPair generate failure", e);
		}
		// Reached only for types that match neither SM2 nor RSA.
		throw new PKIException("unsupported key pair mechanism: " + type);
	}

	public byte[] encrypt(Mechanism mechanism, Key key, byte[] data) throws PKIException
	{
		return crypt(true, mechanism, key, data);
	}

	public byte[] decrypt(Mechanism mechanism, Key key, byte[] data) throws PKIException
	{
		return crypt(false, mechanism, key, data);
	}

	public void encrypt(Mechanism mechanism, Key key, InputStream in, OutputStream out) throws PKIException
	{
		crypt(true, mechanism, key, in, out);
	}

	public void decrypt(Mechanism mechanism, Key key, InputStream in, OutputStream out) throws PKIException
	{
		crypt(false, mechanism, key, in, out);
	}

	public byte[] sign(Mechanism mechanism, PrivateKey privateKey, byte[] data) throws PKIException
	{
		String type = mechanism.getMechanismType();
		try {
			if ("sm3WithSM2Encryption".equalsIgnoreCase(type)) {
				SM2PrivateKey key = (SM2PrivateKey) privateKey;
				SM2Result result = new SM2Result();
				// The digest is SM3(Z||M), with Z computed from the signer's public key and the
				// default user ID.
				new BCSoftSM2().sign(sm3WithZ(key.getSM2PublicKey(), null, data), key.getDByInt(), result);
				ASN1EncodableVector v = new ASN1EncodableVector();
				v.add(new ASN1Integer(result.r));
				v.add(new ASN1Integer(result.s));
				return new DERSequence(v).getEncoded("DER");
			}
			// Any other type must look like xxxWithRSAEncryption. Example:
			// "sha256WithRSAEncryption" gives "SHA256" + "withRSA" = "SHA256withRSA".
			Signature signature = Signature.getInstance(rsaDigestName(type) + "withRSA");
			signature.initSign(privateKey);
			signature.update(data);
			return signature.sign();
		} catch (PKIException e) {
			throw e;
		} catch (Exception e) {
			throw new PKIException("Sign failure", e);
		}
	}

	public boolean verify(Mechanism mechanism, PublicKey publicKey, byte[] data, byte[] signature) throws PKIException
	{
		String type = mechanism.getMechanismType();
		if ("sm3WithSM2Encryption".equalsIgnoreCase(type)) {
			// Verification also uses a null user ID, which matches how sign computes Z.
			return SM2SignUtil.verify(data, null, signature, publicKey);
		}
		return RSASignUtil.verifySign(rsaDigestName(type), publicKey, data, signature);
	}

	/** SM3(Z||M)，userId 为 null 时 Z 取默认用户ID */
	public static byte[] sm3WithZ(SM2PublicKey key, byte[] userId, byte[] data)
	{
		byte[] z = SM2HashZValue.getZa(key.getPubXByInt(), key.getPubYByInt(), userId);
		SM3Digest sm3 = new SM3Digest();
		sm3.update(z, 0, z.length);
		sm3.update(data, 0, data.length);
		// SM3 output is always 32 bytes.
		byte[] e = new byte[32];
		sm3.doFinal(e, 0);
		return e;
	}

	/** xxxWithRSAEncryption 的摘要算法名 xxx */
	private static String rsaDigestName(String type) throws PKIException
	{
		String upper = type.toUpperCase();
		int index = upper.indexOf("WITHRSAENCRYPTION");
		// Rejects both a missing suffix (-1) and an empty digest name (0). For example,
		// "WithRSAEncryption" alone gives index 0.
		if (index <= 0) {
			throw new PKIException("unsupported signature mechanism: " + type);
		}
		return upper.substring(0, index);
	}

	private static byte[] crypt(boolean forEncryption, Mechanism mechanism, Key key, byte[] data) throws PKIException
	{
		String type = mechanism.getMechanismType();
		try {
			if ("SM2".equalsIgnoreCase(type)) {
				// Raw ciphertext order is C1||C3||C2, the same layout that derToRaw produces.
				SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
				if (forEncryption) {
					engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(((SM2PublicKey) key).getQ(), SM2_DOMAIN), random));
					return engine.processBlock(data, 0, data.length);
				}
				// DER ciphertext starts with 0x30, the SEQUENCE tag. Raw ciphertext starts with
				// 0x04, the uncompressed point prefix.
				byte[] raw = data[0] == 0x30 ? derToRaw(data) : data;
				engine.init(false, new ECPrivateKeyParameters(((SM2PrivateKey) key).getDByInt(), SM2_DOMAIN));
				return engine.processBlock(raw, 0, raw.length);
			}
			// Any type starting with RSA uses PKCS#1 v1.5. The key must be the matching public or
			// private key.
			if (type.toUpperCase().startsWith("RSA")) {
				Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				cipher.init(forEncryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key);
				return cipher.doFinal(data);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			OutputStream cos = cipherStream(forEncryption, mechanism, key.getEncoded(), out);
			cos.write(data);
			// Closing emits the final padded block, so the output is read only after close.
			cos.close();
			return out.toByteArray();
		} catch (PKIException e) {
			throw e;
		} catch (Exception e) {
			throw new PKIException((forEncryption ? "Encrypt" : "Decrypt") + " failure", e);
		}
	}

	private static void crypt(boolean forEncryption, Mechanism mechanism, Key key, InputStream in, OutputStream out) throws PKIException
	{
		String type = mechanism.getMechanismType();
		try {
			// Asymmetric ciphers can't stream, so the whole input is read into memory and
			// processed at once.
			if ("SM2".equalsIgnoreCase(type) || type.toUpperCase().startsWith("RSA")) {
				ByteArrayOutputStream all = new ByteArrayOutputStream();
				copy(in, all);
				out.write(crypt(forEncryption, mechanism, key, all.toByteArray()));
				out.flush();
				return;
			}
			// 关闭密码流只结束运算，不关闭调用者的输出流
			OutputStream cos = cipherStream(forEncryption, mechanism, key.getEncoded(), new FilterOutputStream(out) {
				public void write(byte[] b, int off, int len) throws IOException
				{
					out.write(b, off, len);
				}

				public void close() throws IOException
				{
					flush();
				}
			});
			copy(in, cos);
			// close writes the last block and padding; omitting it would drop the final bytes.
			cos.close();
		} catch (PKIException e) {
			throw e;
		} catch (Exception e) {
			throw new PKIException((forEncryption ? "Encrypt" : "Decrypt") + " failure", e);
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}

	/** 对称算法 DESede、SM4（CBC/ECB，PKCS7 填充）与 RC4 的加解密输出流 */
	private static OutputStream cipherStream(boolean forEncryption, Mechanism mechanism, byte[] key, OutputStream out) throws PKIException
	{
		String type = mechanism.getMechanismType().toUpperCase();
		// RC4 must match exactly, ignoring case, and uses no IV or padding.
		if ("RC4".equals(type)) {
			StreamCipher rc4 = new RC4Engine();
			rc4.init(forEncryption, new KeyParameter(key));
			return new CipherOutputStream(out, rc4);
		}
		org.bouncycastle.crypto.BlockCipher engine;
		if (type.startsWith("DESEDE/")) {
			engine = new DESedeEngine();
		} else if (type.startsWith("SM4/")) {
			engine = new SM4Engine();
		} else {
			throw new PKIException("unsupported mechanism: " + mechanism.getMechanismType());
		}
		BufferedBlockCipher cipher;
		// CBC is chosen when "/CBC/" appears, e.g. "SM4/CBC/PKCS7PADDING". The IV then comes from
		// a CBCParam, and any other parameter type throws ClassCastException.
		if (type.contains("/CBC/")) {
			cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(engine), new PKCS7Padding());
			cipher.init(forEncryption, new ParametersWithIV(new KeyParameter(key), ((CBCParam) mechanism.getParam()).getIv()));
		} else {
			// Otherwise the mode is ECB with PKCS7 padding and no IV.
			cipher = new PaddedBufferedBlockCipher(engine, new PKCS7Padding());
			cipher.init(forEncryption, new KeyParameter(key));
		}
		return new CipherOutputStream(out, cipher);
	}

	/** DER 格式 SM2 密文转为 C1||C3||C2 */
	private static byte[] derToRaw(byte[] der)
	{
		ASN1Sequence seq = ASN1Sequence.getInstance(der);
		// Each coordinate is left-padded to 32 bytes, as the 256-bit curve requires.
		byte[] x = BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(seq.getObjectAt(0)).getPositiveValue());
		byte[] y = BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(seq.getObjectAt(1)).getPositiveValue());
		// The result is 0x04 || x || y || hash || ciphertext, so its length is 1 + 64 + 32 + the
		// length of the ciphertext.
		return Arrays.concatenate(new byte[] {0x04}, Arrays.concatenate(x, y),
				ASN1OctetString.getInstance(seq.getObjectAt(2)).getOctets(), ASN1OctetString.getInstance(seq.getObjectAt(3)).getOctets());
	}
}
