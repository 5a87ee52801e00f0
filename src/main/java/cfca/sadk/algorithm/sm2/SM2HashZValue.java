/*
 * Computes the SM2 user hash Z. It feeds SM3 the ID length in bits, the ID itself, the curve
 * coefficients a and b, the base point and the public key point, with each number as 32 unsigned
 * bytes. When userId is null, the fixed default ID is used.
 */
package cfca.sadk.algorithm.sm2;

import java.math.BigInteger;

import cfca.sadk.algorithm.util.BigIntegerUtil;
import cfca.sadk.lib.crypto.bcsoft.BCSoftSM2;

/**
 * SM2签名的用户杂凑值 Z = SM3(ENTL||ID||a||b||xG||yG||xA||yA)（GM/T 0003）。
 */
public final class SM2HashZValue
{
	private static final byte[] DEFAULT_USER_ID = "1234567812345678".getBytes();

	private SM2HashZValue()
	{
	}

	/** userId 为 null 时使用默认ID 1234567812345678 */
	public static byte[] getZa(BigInteger x, BigInteger y, byte[] userId)
	{
		byte[] id = userId == null ? DEFAULT_USER_ID : userId;
		SM3Digest sm3 = new SM3Digest();
		// ENTL is the ID length in bits, written as two big-endian bytes; a 16-byte ID gives 128,
		// written as 0x00 0x80. Only the low 16 bits are kept, so lengths of 8192 bytes or more
		// wrap.
		int entl = id.length * 8;
		sm3.update((byte) (entl >> 8));
		sm3.update((byte) entl);
		sm3.update(id, 0, id.length);
		BigInteger[] values = {BCSoftSM2.SM2_PARAMS.getCurve().getA().toBigInteger(),
				BCSoftSM2.SM2_PARAMS.getCurve().getB().toBigInteger(),
				BCSoftSM2.SM2_PARAMS.getG().getAffineXCoord().toBigInteger(),
				BCSoftSM2.SM2_PARAMS.getG().getAffineYCoord().toBigInteger(), x, y};
		for (BigInteger v : values) {
			byte[] b = BigIntegerUtil.asUnsigned32ByteArray(v);
			sm3.update(b, 0, b.length);
		}
		byte[] z = new byte[32];
		sm3.doFinal(z, 0);
		return z;
	}
}
