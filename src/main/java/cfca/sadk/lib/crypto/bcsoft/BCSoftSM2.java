/*
 * Computes SM2 signatures and verifications over a 32-byte digest e on the sm2p256v1 curve. It
 * works directly with big integers and curve points. sign fills an SM2Result with r and s, and
 * verify reads them back.
 */
package cfca.sadk.lib.crypto.bcsoft;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.math.ec.ECPoint;

import cfca.sadk.algorithm.sm2.SM2Result;

/**
 * SM2签名与验签的基本运算（GM/T 0003），作用于给定的32字节杂凑值 e，曲线为 sm2p256v1。
 */
public class BCSoftSM2
{
	public static final X9ECParameters SM2_PARAMS = GMNamedCurves.getByName("sm2p256v1");

	private static final SecureRandom random = new SecureRandom();

	/** r = (e + x1) mod n，s = ((1 + d)^-1 · (k - r·d)) mod n */
	public void sign(byte[] digest, BigInteger d, SM2Result result)
	{
		BigInteger n = SM2_PARAMS.getN();
		BigInteger e = new BigInteger(1, digest);
		BigInteger r, s;
		do {
			BigInteger k;
			do {
				// Rejection sampling makes k uniform in [1, n-1].
				k = new BigInteger(n.bitLength(), random);
			} while (k.signum() == 0 || k.compareTo(n) >= 0);
			BigInteger x1 = SM2_PARAMS.getG().multiply(k).normalize().getAffineXCoord().toBigInteger();
			r = e.add(x1).mod(n);
			// r = 0 or r + k = n would give a degenerate signature, so a new k is drawn.
			if (r.signum() == 0 || r.add(k).equals(n)) {
				continue;
			}
			s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
			// s = 0 also forces a retry; the loop ends only when both r and s are nonzero.
			if (s.signum() != 0) {
				break;
			}
		} while (true);
		result.r = r;
		result.s = s;
	}

	/** t = (r + s) mod n，(x1, y1) = s·G + t·Q，验证 (e + x1) mod n == r */
	public boolean verify(byte[] digest, ECPoint q, SM2Result result)
	{
		BigInteger n = SM2_PARAMS.getN();
		BigInteger r = result.r, s = result.s;
		// r and s outside [1, n-1] are rejected before any point arithmetic.
		if (r.signum() <= 0 || r.compareTo(n) >= 0 || s.signum() <= 0 || s.compareTo(n) >= 0) {
			return false;
		}
		BigInteger t = r.add(s).mod(n);
		if (t.signum() == 0) {
			return false;
		}
		ECPoint p = SM2_PARAMS.getG().multiply(s).add(q.multiply(t)).normalize();
		if (p.isInfinity()) {
			return false;
		}
		BigInteger e = new BigInteger(1, digest);
		// The result is true exactly when (e + x1) mod n equals r.
		return e.add(p.getAffineXCoord().toBigInteger()).mod(n).equals(r);
	}
}
