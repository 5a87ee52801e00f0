/*
 * Tests EncryptUtil as round trips: DES3 and SM4 keyed by a password or an explicit IV and key,
 * over byte arrays, paths, streams and, for SM4, a caller buffer; SM2 and RSA through
 * certificates, certificate files, keys and password-protected key files on the JSOFT_LIB and
 * JNI_LIB devices; and the generic Mechanism-based encrypt and decrypt. Files live in a per-test
 * temporary folder, large ones spanning several buffers, and refusedInputs lists calls that must
 * not succeed.
 */
package cfca.sadk.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cfca.sadk.algorithm.common.CBCParam;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.system.FileHelper;
import cfca.sadk.system.global.FileAndBufferConfig;
import cfca.sadk.x509.certificate.X509Cert;

public class EncryptUtilTest
{
	/**
	 * 64 hex characters, which decode to 32 bytes.
	 */
	private static final String PWD = "0123456789abcdef0123456789ABCDEF0123456789abcdef0123456789abcdef";
	/**
	 * Chinese and ASCII text encoded with the platform default charset, more than one 16-byte
	 * block long.
	 */
	private static final byte[] DATA = "加密 message 1234567".getBytes();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String path(String name)
	{
		// Every path resolves inside the rule's folder, which JUnit deletes after each test.
		return new File(tmp.getRoot(), name).getPath();
	}

	/** 大于 BIG_FILE_BUFFER 的随机文件 */
	private byte[] bigFile(String name) throws Exception
	{
		// Two full BIG_FILE_BUFFER chunks plus a 100-byte remainder, so file code must cross
		// buffer boundaries and finish on a short read.
		byte[] data = new byte[FileAndBufferConfig.BIG_FILE_BUFFER * 2 + 100];
		// Seed 1 gives the same content on every run.
		new Random(1).nextBytes(data);
		FileHelper.write(path(name), data);
		return data;
	}

	private static byte[] bytes(int from, int len)
	{
		byte[] b = new byte[len];
		// Consecutive values starting at from: bytes(1, 8) is 1 to 8 and bytes(9, 24) is 9 to 32,
		// so the IV and key share no bytes.
		for (int i = 0; i < len; i++) b[i] = (byte) (from + i);
		return b;
	}

	@Test
	public void des3Messages() throws Exception
	{
		// The String overloads round-trip text, Chinese included.
		assertEquals("三重DES text", EncryptUtil.decryptMessageByDES3(EncryptUtil.encryptMessageByDES3("三重DES text", PWD), PWD));
		byte[] enc = EncryptUtil.encryptMessageByDES3(DATA, PWD);
		assertArrayEquals(DATA, EncryptUtil.decryptMessageByDES3(enc, PWD));
		byte[] iv = bytes(1, 8), key = bytes(9, 24);
		assertArrayEquals(DATA, EncryptUtil.decryptMessageByDES3(EncryptUtil.encryptMessageByDES3(DATA, iv, key), iv, key));
		// 口令的前 8 字节为 IV，其后 24 字节为密钥
		byte[] ivKey = org.bouncycastle.util.encoders.Hex.decode(PWD);
		// The 32 bytes split exactly into 8 + 24, and the ciphertext made from the password must
		// open with those parts.
		assertArrayEquals(DATA, EncryptUtil.decryptMessageByDES3(enc, Arrays.copyOf(ivKey, 8), Arrays.copyOfRange(ivKey, 8, 32)));
	}

	@Test
	public void des3Files() throws Exception
	{
		byte[] data = bigFile("plain");
		EncryptUtil.encryptFileByDES3(path("plain"), path("enc"), PWD);
		EncryptUtil.decryptFileByDES3(path("enc"), path("dec"), PWD);
		assertArrayEquals(data, FileHelper.read(path("dec")));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		EncryptUtil.decryptFileByDES3(path("enc"), out, PWD);
		assertArrayEquals(data, out.toByteArray());

		try (FileInputStream in = new FileInputStream(path("plain")); FileOutputStream fos = new FileOutputStream(path("enc2"))) {
			EncryptUtil.encryptFileByDES3(in, fos, PWD);
		}
		// Stream encryption must match the path form byte for byte, so for a fixed password the
		// output carries no per-call randomness.
		assertArrayEquals(FileHelper.read(path("enc")), FileHelper.read(path("enc2")));
		try (FileInputStream in = new FileInputStream(path("enc2")); FileOutputStream fos = new FileOutputStream(path("dec2"))) {
			EncryptUtil.decryptFileByDES3(in, fos, PWD);
		}
		assertArrayEquals(data, FileHelper.read(path("dec2")));

		byte[] iv = bytes(1, 8), key = bytes(9, 24);
		try (FileInputStream in = new FileInputStream(path("plain")); FileOutputStream fos = new FileOutputStream(path("enc3"))) {
			EncryptUtil.encryptFileByDES3(in, fos, iv, key);
		}
		try (FileInputStream in = new FileInputStream(path("enc3")); FileOutputStream fos = new FileOutputStream(path("dec3"))) {
			EncryptUtil.decryptFileByDES3(in, fos, iv, key);
		}
		assertArrayEquals(data, FileHelper.read(path("dec3")));
	}

	@Test
	public void sm4MessagesAndFiles() throws Exception
	{
		// SM4 takes any password text, here non-hex Chinese, while DES3 needs a hex password.
		assertArrayEquals(DATA, EncryptUtil.decryptMessageBySM4(EncryptUtil.encryptMessageBySM4(DATA, "口令"), "口令"));
		byte[] iv = bytes(1, 16), key = bytes(17, 16);
		assertArrayEquals(DATA, EncryptUtil.decryptMessageBySM4(EncryptUtil.encryptMessageBySM4(DATA, iv, key), iv, key));

		byte[] data = bigFile("plain");
		EncryptUtil.encryptFileBySM4(path("plain"), path("enc"), "pwd");
		EncryptUtil.decryptFileBySM4(path("enc"), path("dec"), "pwd");
		assertArrayEquals(data, FileHelper.read(path("dec")));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		EncryptUtil.decryptFileBySM4(path("enc"), out, "pwd");
		assertArrayEquals(data, out.toByteArray());
		// The buffer holds the whole plaintext plus 16 spare bytes, and the call must return the
		// plaintext length.
		byte[] buffer = new byte[data.length + 16];
		assertEquals(data.length, EncryptUtil.decryptFileBySM4(path("enc"), buffer, "pwd"));
		assertArrayEquals(data, Arrays.copyOf(buffer, data.length));

		try (FileInputStream in = new FileInputStream(path("plain")); FileOutputStream fos = new FileOutputStream(path("enc2"))) {
			EncryptUtil.encryptFileBySM4(in, fos, "pwd");
		}
		assertArrayEquals(FileHelper.read(path("enc")), FileHelper.read(path("enc2")));
		try (FileInputStream in = new FileInputStream(path("enc2")); FileOutputStream fos = new FileOutputStream(path("dec2"))) {
			EncryptUtil.decryptFileBySM4(in, fos, "pwd");
		}
		assertArrayEquals(data, FileHelper.read(path("dec2")));
		try (FileInputStream in = new FileInputStream(path("plain")); FileOutputStream fos = new FileOutputStream(path("enc3"))) {
			EncryptUtil.encryptFileBySM4(in, fos, iv, key);
		}
		try (FileInputStream in = new FileInputStream(path("enc3")); FileOutputStream fos = new FileOutputStream(path("dec3"))) {
			EncryptUtil.decryptFileBySM4(in, fos, iv, key);
		}
		assertArrayEquals(data, FileHelper.read(path("dec3")));

		byte[] enc = EncryptUtil.encryptMessageBySM4(DATA, "right");
		try {
			// A wrong password may pass the padding check by chance and yield garbage, so a
			// differing result is accepted as well as PKIException.
			assertFalse(Arrays.equals(DATA, EncryptUtil.decryptMessageBySM4(enc, "wrong")));
		} catch (PKIException e) {
			// 填充校验失败
		}
	}

	@Test
	public void sm2AndRsaMessages() throws Exception
	{
		for (String device : new String[] {"JSOFT_LIB", "JNI_LIB"}) {
			Session s = P12FileKitTest.session(device);
			KeyPair sm2 = KeyUtil.generateKeyPair(new Mechanism("SM2"), 256, s);
			X509Cert sm2Cert = P12FileKitTest.issue(sm2.getPublic(), s);
			FileHelper.write(path("sm2.cer"), sm2Cert.getEncoded());
			// Packs the certificate and private key into a file protected by "pw", which the
			// path-based decrypt opens below.
			P12FileKit.SM2CombineP12File(sm2Cert, sm2.getPrivate(), "pw", path("k.sm2"));
			// Encryption from a certificate file, a certificate and a bare public key must each
			// decrypt with the private key and with the key file.
			for (byte[] enc : new byte[][] {EncryptUtil.encryptMessageBySM2(DATA, path("sm2.cer"), s),
					EncryptUtil.encryptMessageBySM2(DATA, sm2Cert, s), EncryptUtil.encryptMessageBySM2(DATA, sm2.getPublic(), s)}) {
				assertArrayEquals(DATA, EncryptUtil.decryptMessageBySM2(enc, sm2.getPrivate(), s));
				assertArrayEquals(DATA, EncryptUtil.decryptMessageBySM2(enc, path("k.sm2"), "pw", s));
			}
			FileHelper.write(path("plain"), DATA);
			EncryptUtil.encryptFileBySM2(path("plain"), path("enc"), sm2Cert, s);
			// This path form takes the concrete SM2PrivateKey type, hence the cast; the stream
			// form below takes the key as generated.
			EncryptUtil.decryptFileBySM2(path("enc"), path("dec"), (cfca.sadk.algorithm.sm2.SM2PrivateKey) sm2.getPrivate(), s);
			assertArrayEquals(DATA, FileHelper.read(path("dec")));
			try (FileInputStream in = new FileInputStream(path("plain")); FileOutputStream fos = new FileOutputStream(path("enc2"))) {
				EncryptUtil.encryptFileBySM2(in, fos, sm2Cert, s);
			}
			try (FileInputStream in = new FileInputStream(path("enc2")); FileOutputStream fos = new FileOutputStream(path("dec2"))) {
				EncryptUtil.decryptFileBySM2(in, fos, sm2.getPrivate(), s);
			}
			assertArrayEquals(DATA, FileHelper.read(path("dec2")));

			KeyPair rsa = KeyUtil.generateKeyPair(new Mechanism("RSA"), 1024, s);
			X509Cert rsaCert = P12FileKitTest.issue(rsa.getPublic(), s);
			FileHelper.write(path("rsa.cer"), rsaCert.getEncoded());
			P12FileKit.RSACombineP12File(rsaCert, rsa.getPrivate(), "pw", path("k.pfx"));
			for (byte[] enc : new byte[][] {EncryptUtil.encryptMessageByRSA(DATA, path("rsa.cer"), s),
					EncryptUtil.encryptMessageByRSA(DATA, rsaCert, s), EncryptUtil.encryptMessageByRSA(DATA, rsa.getPublic(), s)}) {
				assertArrayEquals(DATA, EncryptUtil.decryptMessageByRSA(enc, rsa.getPrivate(), s));
				assertArrayEquals(DATA, EncryptUtil.decryptMessageByRSA(enc, path("k.pfx"), "pw", s));
			}
		}
	}

	@Test
	public void genericMechanisms() throws Exception
	{
		for (String device : new String[] {"JSOFT_LIB", "JNI_LIB"}) {
			Session s = P12FileKitTest.session(device);
			KeyPair sm2 = KeyUtil.generateKeyPair(new Mechanism("SM2"), 256, s);
			KeyPair rsa = KeyUtil.generateKeyPair(new Mechanism("RSA"), 1024, s);
			Key sm4 = new SecretKeySpec(bytes(3, 16), "SM4");
			// Rows are mechanism, encrypting key, decrypting key; SM4 uses one secret key for both
			// and a fixed CBC IV of bytes 5 to 20.
			Object[][] cases = {{new Mechanism("SM2"), sm2.getPublic(), sm2.getPrivate()},
					{new Mechanism("RSA/ECB/PKCS1PADDING"), rsa.getPublic(), rsa.getPrivate()},
					{new Mechanism("SM4/CBC/PKCS7Padding", new CBCParam(bytes(5, 16))), sm4, sm4}};
			FileHelper.write(path("plain"), DATA);
			for (Object[] c : cases) {
				Mechanism m = (Mechanism) c[0];
				Key ek = (Key) c[1], dk = (Key) c[2];
				// Each mechanism goes through the byte-array, path and stream forms in turn.
				assertArrayEquals(DATA, EncryptUtil.decrypt(m, dk, EncryptUtil.encrypt(m, ek, DATA, s), s));
				EncryptUtil.encrypt(m, ek, path("plain"), path("enc"), s);
				EncryptUtil.decrypt(m, dk, path("enc"), path("dec"), s);
				assertArrayEquals(DATA, FileHelper.read(path("dec")));
				try (FileInputStream in = new FileInputStream(path("plain")); FileOutputStream fos = new FileOutputStream(path("enc2"))) {
					EncryptUtil.encrypt(m, ek, in, fos, s);
				}
				try (FileInputStream in = new FileInputStream(path("enc2")); FileOutputStream fos = new FileOutputStream(path("dec2"))) {
					EncryptUtil.decrypt(m, dk, in, fos, s);
				}
				assertArrayEquals(DATA, FileHelper.read(path("dec2")));
			}
			// SM2：encrypt 给原始格式 C1||C3||C2，encryptMessage 给 DER 格式；解密两者皆可
			Mechanism m = new Mechanism("SM2");
			byte[] raw = EncryptUtil.encrypt(m, sm2.getPublic(), DATA, s);
			byte[] der = EncryptUtil.encryptMessage(m, sm2.getPublic(), DATA, s);
			// After Base64 decoding, raw starts with 0x04, the uncompressed point that opens C1,
			// and der with 0x30, a DER SEQUENCE tag, so both outputs are Base64 text.
			assertEquals(0x04, Base64.decode(raw)[0]);
			assertEquals(0x30, Base64.decode(der)[0]);
			// The calls are crossed, so each decrypt entry point gets the other entry point's
			// format.
			assertArrayEquals(DATA, EncryptUtil.decryptMessage(m, sm2.getPrivate(), raw, s));
			assertArrayEquals(DATA, EncryptUtil.decrypt(m, sm2.getPrivate(), der, s));
			Mechanism r = new Mechanism("RSA/ECB/PKCS1PADDING");
			assertArrayEquals(DATA, EncryptUtil.decryptMessage(r, rsa.getPrivate(), EncryptUtil.encryptMessage(r, rsa.getPublic(), DATA, s), s));
		}
	}

	@Test
	public void refusedInputs() throws Exception
	{
		Session s = P12FileKitTest.session("JSOFT_LIB");
		KeyPair rsa = KeyUtil.generateKeyPair(new Mechanism("RSA"), 1024, s);
		X509Cert rsaCert = P12FileKitTest.issue(rsa.getPublic(), s);
		FileHelper.write(path("rsa.cer"), rsaCert.getEncoded());
		FileHelper.write(path("plain"), DATA);
		// 'g' is not a hex digit, so this password cannot be decoded.
		String nonHex = PWD.replace('a', 'g');
		// Dropping two hex characters leaves 62, or 31 bytes, one short of the 8 + 24 needed.
		String shortPwd = PWD.substring(2);
		// Inputs that must fail: undecodable or short DES3 passwords; a 16-byte IV for DES3 and an
		// 8-byte one for SM4, each the other cipher's block size; DES3 decryption under a changed
		// password; SM2 encryption given an RSA key, certificate or certificate file; and SM2
		// decryption with an RSA private key.
		P12FileKitTest.Call[] calls = {
				() -> EncryptUtil.encryptMessageByDES3("x", nonHex),
				() -> EncryptUtil.encryptMessageByDES3(DATA, shortPwd),
				() -> EncryptUtil.decryptMessageByDES3("x", shortPwd),
				() -> EncryptUtil.encryptFileByDES3(path("plain"), path("enc"), nonHex),
				() -> EncryptUtil.decryptFileByDES3(path("plain"), new ByteArrayOutputStream(), shortPwd),
				() -> EncryptUtil.encryptMessageByDES3(DATA, bytes(0, 16), bytes(0, 24)),
				() -> EncryptUtil.encryptMessageBySM4(DATA, bytes(0, 8), bytes(0, 16)),
				() -> EncryptUtil.decryptMessageByDES3(EncryptUtil.encryptMessageByDES3(DATA, PWD), PWD.replace('0', '1')),
				() -> EncryptUtil.encryptMessageBySM2(DATA, rsa.getPublic(), s),
				() -> EncryptUtil.encryptMessageBySM2(DATA, rsaCert, s),
				() -> EncryptUtil.encryptMessageBySM2(DATA, path("rsa.cer"), s),
				() -> EncryptUtil.decryptMessageBySM2(DATA, rsa.getPrivate(), s)};
		for (P12FileKitTest.Call call : calls) {
			P12FileKitTest.expectFailure(call);
		}
	}
}
