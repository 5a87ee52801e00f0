package cfca.sadk.lib.crypto.jni;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.Arrays;

/**
 * Stand-in for the native library's symmetric ciphers, which can't be had here: the algorithm
 * numbers (NID) the code names, and the same init/update/final work done in Java with BouncyCastle
 * (DESede and SM4 with PKCS#7 padding, RC4).
 */
public class JNISymAlg
{
	public static final int NID_rc4 = 5;
	public static final int NID_des_ede3_cbc = 44;
	public static final int NID_des_ede3_ecb = 33;
	public static final int NID_ChinaSM4_CBC = 1134;

	private BufferedBlockCipher blockCipher;
	private StreamCipher streamCipher;

	/** iv 为 null 时为 ECB 模式 */
	public JNISymAlg(int nid, boolean encrypt, byte[] key, byte[] iv)
	{
		if (nid == NID_rc4) {
			streamCipher = new RC4Engine();
			streamCipher.init(encrypt, new KeyParameter(key));
			return;
		}
		BlockCipher engine = nid == NID_ChinaSM4_CBC ? new SM4Engine() : new DESedeEngine();
		if (nid == NID_des_ede3_cbc || nid == NID_ChinaSM4_CBC) {
			blockCipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(engine), new PKCS7Padding());
			blockCipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
		} else {
			blockCipher = new PaddedBufferedBlockCipher(engine, new PKCS7Padding());
			blockCipher.init(encrypt, new KeyParameter(key));
		}
	}

	public byte[] update(byte[] in, int off, int len)
	{
		if (streamCipher != null) {
			byte[] out = new byte[len];
			streamCipher.processBytes(in, off, len, out, 0);
			return out;
		}
		byte[] out = new byte[blockCipher.getUpdateOutputSize(len)];
		return Arrays.copyOf(out, blockCipher.processBytes(in, off, len, out, 0));
	}

	public byte[] doFinal() throws InvalidCipherTextException
	{
		if (streamCipher != null) {
			return new byte[0];
		}
		byte[] out = new byte[blockCipher.getOutputSize(0)];
		return Arrays.copyOf(out, blockCipher.doFinal(out, 0));
	}
}
