/*
 * Gives SM2 code its SM4 content cipher by forwarding to the RSA-side helper, so both key families
 * share one symmetric implementation, and makes random CBC IVs.
 */
package cfca.sadk.algorithm.util;

import java.security.SecureRandom;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;

/**
 * SM2 及与其同用的对称算法 SM4（CBC/ECB）的内容加解密。
 */
public final class SM2AndItsCloseSymAlgUtil
{
	private SM2AndItsCloseSymAlgUtil()
	{
	}

	/** SM4 加解密；useJNI 时由本地库会话完成 */
	public static byte[] crypto(boolean useJNI, boolean encrypt, byte[] key, byte[] data, Mechanism mechanism) throws PKIException
	{
		return RSAAndItsCloseSymAlgUtil.crypto(useJNI, encrypt, key, data, mechanism);
	}

	/** SM4 CBC 模式的16字节随机向量 */
	public static byte[] generateIV()
	{
		// Sixteen bytes is the SM4 block size, which is the length a CBC IV must have.
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		return iv;
	}
}
