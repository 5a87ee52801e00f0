/*
 * Decrypts an enveloped file's content without loading it whole. The ciphertext lies at offsets
 * described by an ASN1Node tree; each leaf's bytes are read in buffer-sized pieces, fed through
 * one cipher and written out in order. The cipher may be a BouncyCastle block or stream cipher or
 * a JNISymAlg, told apart by instanceof. decrypt finishes the cipher once after all pieces, so
 * padding is removed only at the end. Forms without a RandomAccessFile open node.f themselves and
 * always close it, while the others leave the caller's file open.
 */
package cfca.sadk.algorithm.util;

import java.io.EOFException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import cfca.sadk.algorithm.common.CBCParam;
import cfca.sadk.asn1.parser.ASN1Node;
import cfca.sadk.lib.crypto.jni.JNISymAlg;
import cfca.sadk.system.global.FileAndBufferConfig;

/**
 * 大文件信封的内容解密：按节点在文件中的位置分段读出密文（一个基本类型节点，或一串八位组串分片），
 * 解密后写入输出流。带 RandomAccessFile 的形式使用调用者打开的文件，其余形式自行打开节点所在文件。
 */
public final class BigFileCipherUtil
{
	private BigFileCipherUtil()
	{
	}

	/** 分组密码（PKCS7 填充）解密；cbcParam 为 null 时为 ECB 模式 */
	public static void bigFileBlockDecrypt(byte[] key, BlockCipher engine, CBCParam cbcParam, ASN1Node node, OutputStream out) throws Exception
	{
		BufferedBlockCipher cipher;
		// A null cbcParam selects ECB; otherwise CBC with the given IV. Both use PKCS7 padding,
		// which is removed at doFinal.
		if (cbcParam == null) {
			cipher = new PaddedBufferedBlockCipher(engine, new PKCS7Padding());
			cipher.init(false, new KeyParameter(key));
		} else {
			cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(engine), new PKCS7Padding());
			cipher.init(false, new ParametersWithIV(new KeyParameter(key), cbcParam.getIv()));
		}
		decrypt(cipher, node, out);
	}

	/** 以已初始化的分组密码解密 */
	public static void bigFileBlockDecrypt(BufferedBlockCipher cipher, ASN1Node node, OutputStream out, RandomAccessFile raf) throws Exception
	{
		decrypt(cipher, node, out, raf);
	}

	/** RC4 解密 */
	public static void bigFileRC4Decrypt(StreamCipher rc4, byte[] key, ASN1Node node, OutputStream out) throws Exception
	{
		rc4.init(false, new KeyParameter(key));
		decrypt(rc4, node, out);
	}

	/** 以已初始化的 RC4 解密 */
	public static void bigFileRC4Decrypt(StreamCipher rc4, ASN1Node node, OutputStream out, RandomAccessFile raf) throws Exception
	{
		// RC4 has no padding, so decrypt writes nothing more after the last piece.
		decrypt(rc4, node, out, raf);
	}

	/** 由本地库解密；nid 为 JNISymAlg 的算法号，cbcParam 为 null 时为 ECB 模式或 RC4 */
	public static void bigFileDecrypt_JNI(int nid, byte[] key, CBCParam cbcParam, ASN1Node node, OutputStream out) throws Exception
	{
		// The false argument selects decryption; a null IV is passed for ECB or RC4.
		decrypt(new JNISymAlg(nid, false, key, cbcParam == null ? null : cbcParam.getIv()), node, out);
	}

	public static void bigFileDecrypt_JNI(int nid, byte[] key, CBCParam cbcParam, ASN1Node node, OutputStream out, RandomAccessFile raf) throws Exception
	{
		decrypt(new JNISymAlg(nid, false, key, cbcParam == null ? null : cbcParam.getIv()), node, out, raf);
	}

	private static void decrypt(Object cipher, ASN1Node node, OutputStream out) throws Exception
	{
		RandomAccessFile raf = new RandomAccessFile(node.f, "r");
		try {
			decrypt(cipher, node, out, raf);
		} finally {
			raf.close();
		}
	}

	private static void decrypt(Object cipher, ASN1Node node, OutputStream out, RandomAccessFile raf) throws Exception
	{
		// One buffer is reused for every read and, for a block cipher, for the final padded block,
		// so BIG_FILE_BUFFER must be at least one cipher block long.
		byte[] buffer = new byte[FileAndBufferConfig.BIG_FILE_BUFFER];
		process(cipher, node, buffer, out, raf);
		// Stream ciphers need no final step; only the JNI and block ciphers may hold back bytes
		// until the end.
		if (cipher instanceof JNISymAlg) {
			out.write(((JNISymAlg) cipher).doFinal());
		} else if (cipher instanceof BufferedBlockCipher) {
			// doFinal checks and strips the PKCS7 padding; a bad pad, or a total that is not a
			// whole number of blocks, throws here.
			int n = ((BufferedBlockCipher) cipher).doFinal(buffer, 0);
			out.write(buffer, 0, n);
		}
		out.flush();
	}

	/** 基本类型节点解密其内容，构造类型节点依次解密各分片 */
	private static void process(Object cipher, ASN1Node node, byte[] buffer, OutputStream out, RandomAccessFile raf) throws Exception
	{
		// A node with children, such as a segmented OCTET STRING, is decrypted child by child in
		// order; only leaves are read from the file.
		if (!node.childNodes.isEmpty()) {
			for (ASN1Node child : node.childNodes) {
				process(cipher, child, buffer, out, raf);
			}
			return;
		}
		// Seeks for each leaf, so leaves need not be contiguous; only the content bytes are read,
		// skipping tag and length.
		raf.seek(node.contentOffset);
		long left = node.contentLength;
		while (left > 0) {
			// Reads at most the bytes left: with a 4096-byte buffer and 10000 bytes left, the
			// reads are 4096, 4096 and 1808. A short read just loops, while -1 before the length
			// is used up means the file ended early.
			int n = raf.read(buffer, 0, (int) Math.min(buffer.length, left));
			if (n < 0) {
				throw new EOFException("the enveloped file is truncated");
			}
			left -= n;
			if (cipher instanceof JNISymAlg) {
				out.write(((JNISymAlg) cipher).update(buffer, 0, n));
			} else if (cipher instanceof StreamCipher) {
				byte[] plain = new byte[n];
				((StreamCipher) cipher).processBytes(buffer, 0, n, plain, 0);
				out.write(plain);
			} else {
				BufferedBlockCipher block = (BufferedBlockCipher) cipher;
				// getUpdateOutputSize sizes the output for this input plus buffered bytes;
				// processBytes may write fewer, for instance holding back the last block for
				// padding, so only its returned count is written.
				byte[] plain = new byte[block.getUpdateOutputSize(n)];
				out.write(plain, 0, block.processBytes(buffer, 0, n, plain, 0));
			}
		}
	}
}
