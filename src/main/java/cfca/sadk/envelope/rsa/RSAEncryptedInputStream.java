/*
 * Reads a file and returns its symmetric ciphertext as a stream. When a native algorithm id exists
 * and JNI is requested, the stream encrypts chunk by chunk with JNISymAlg and buffers each result
 * in encrypted, with pos as the read position. Otherwise it swaps the wrapped stream for a
 * BouncyCastle CipherInputStream and passes reads straight through.
 */
package cfca.sadk.envelope.rsa;

import cfca.sadk.algorithm.common.CBCParam;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.sm2.SM4Engine;
import cfca.sadk.lib.crypto.jni.JNISymAlg;
import cfca.sadk.system.global.FileAndBufferConfig;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.io.CipherInputStream;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

/**
 * 文件内容的对称加密流：读出的是文件明文按 mechanism（DESede、SM4 的 CBC/ECB，RC4）加密后的密文。
 * useJNI 时由本地库（JNISymAlg）加密，本地库没有的算法（SM4/ECB）与非 JNI 时由 BouncyCastle 加密。
 */
public class RSAEncryptedInputStream extends FilterInputStream {

	private JNISymAlg jni;

	/**
	 * Holds the output of the last update or doFinal. When pos equals its length, the next read
	 * must fetch more input.
	 */
	private byte[] encrypted = new byte[0];

	private int pos;

	/**
	 * Set after doFinal has produced the final output. Once that buffer is drained, reads return
	 * -1.
	 */
	private boolean end;

	public RSAEncryptedInputStream(boolean useJNI, File file, byte[] key, Mechanism mechanism) throws IOException {
		super(new BufferedInputStream(new FileInputStream(file), FileAndBufferConfig.BIG_FILE_BUFFER));
		String type = mechanism.getMechanismType().toUpperCase();
		// Only CBC types carry an IV, and they need a CBCParam. ECB and RC4 get null.
		byte[] iv = type.indexOf("CBC") != -1 ? ((CBCParam) mechanism.getParam()).getIv() : null;

		// SM4/ECB and any unlisted type map to -1. Those use BouncyCastle even when useJNI is
		// true.
		int nid = type.equals("RC4") ? JNISymAlg.NID_rc4 : type.startsWith("DESEDE/CBC") ? JNISymAlg.NID_des_ede3_cbc
				: type.startsWith("DESEDE/ECB") ? JNISymAlg.NID_des_ede3_ecb : type.startsWith("SM4/CBC") ? JNISymAlg.NID_ChinaSM4_CBC : -1;
		if (useJNI && nid != -1) {
			jni = new JNISymAlg(nid, true, key, iv);
		} else if (nid == JNISymAlg.NID_rc4) {
			StreamCipher rc4 = new RC4Engine();
			rc4.init(true, new KeyParameter(key));
			in = new CipherInputStream(in, rc4);
		} else {
			// Any type not starting with SM4 is encrypted with DESede.
			BlockCipher engine = type.startsWith("SM4") ? new SM4Engine() : new DESedeEngine();
			BufferedBlockCipher cipher;
			if (iv == null) {
				cipher = new PaddedBufferedBlockCipher(engine, new PKCS7Padding());
				cipher.init(true, new KeyParameter(key));
			} else {
				cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(engine), new PKCS7Padding());
				cipher.init(true, new ParametersWithIV(new KeyParameter(key), iv));
			}
			in = new CipherInputStream(in, cipher);
		}
	}

	public int read() throws IOException {
		byte[] one = new byte[1];
		// Masking with 0xff maps the byte to 0..255, so that -1 only ever means end of stream.
		return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (jni == null) {
			return in.read(b, off, len);
		}
		// update can return an empty array when the native cipher is still holding a partial
		// block, so this loops until it has output or reaches the end. Example: input 10 bytes
		// under a 16-byte block cipher; update may yield 0 bytes, then n = -1 triggers doFinal,
		// which returns the 16-byte padded block and sets end.
		while (pos == encrypted.length) {
			if (end) {
				return -1;
			}
			byte[] plain = new byte[FileAndBufferConfig.BIG_FILE_BUFFER];
			int n = in.read(plain);
			try {
				encrypted = n == -1 ? jni.doFinal() : jni.update(plain, 0, n);
			} catch (Exception e) {
				throw new IOException("encrypt failure", e);
			}
			end = n == -1;
			pos = 0;
		}
		// Returns at most what is buffered, so one call never spans two native chunks.
		int n = Math.min(len, encrypted.length - pos);
		System.arraycopy(encrypted, pos, b, off, n);
		pos += n;
		return n;
	}
}
