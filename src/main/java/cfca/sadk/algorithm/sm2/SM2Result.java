/*
 * Mutable holder for the SM2 signature pair r and s, filled by sign and read by verify.
 */
package cfca.sadk.algorithm.sm2;

import java.math.BigInteger;

/**
 * SM2签名值 (r, s)。
 */
public class SM2Result
{
	public BigInteger r;
	public BigInteger s;
}
