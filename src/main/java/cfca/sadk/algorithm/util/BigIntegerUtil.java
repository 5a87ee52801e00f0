/*
 * Converts a non-negative BigInteger to exactly 32 big-endian bytes padded with leading zeros, as
 * SM2 coordinates need.
 */
package cfca.sadk.algorithm.util;

import java.math.BigInteger;

import org.bouncycastle.util.BigIntegers;

/**
 * 大整数与定长字节串的转换。
 */
public final class BigIntegerUtil
{
	private BigIntegerUtil()
	{
	}

	/** 无符号、左补零的32字节 */
	public static byte[] asUnsigned32ByteArray(BigInteger n)
	{
		return BigIntegers.asUnsignedByteArray(32, n);
	}
}
