/*
 * Holds an SM2 public point on the sm2p256v1 curve. The point is normalized at construction, so
 * its affine x and y can be read directly. The getters return those coordinates as BigIntegers,
 * and getEncoded writes a SubjectPublicKeyInfo with the point uncompressed.
 */
package cfca.sadk.algorithm.sm2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PublicKey;

import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.math.ec.ECPoint;

import cfca.sadk.lib.crypto.bcsoft.BCSoftSM2;

/**
 * SM2公钥：sm2p256v1 曲线上的点 Q，编码为 X.509 SubjectPublicKeyInfo。
 */
public class SM2PublicKey implements PublicKey
{
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so a key restored by Java deserialization has q null.
	 */
	private final transient ECPoint q;

	public SM2PublicKey(ECPoint q)
	{
		// Normalizing converts the point to affine coordinates, which getAffineXCoord and
		// getAffineYCoord need.
		this.q = q.normalize();
	}

	/** 由未压缩（04||x||y）或压缩的点编码构造 */
	public SM2PublicKey(byte[] encodedPoint)
	{
		// An encoding that is not a valid point on the curve makes decodePoint throw.
		this(BCSoftSM2.SM2_PARAMS.getCurve().decodePoint(encodedPoint));
	}

	public ECPoint getQ()
	{
		return q;
	}

	public BigInteger getPubXByInt()
	{
		return q.getAffineXCoord().toBigInteger();
	}

	public BigInteger getPubYByInt()
	{
		return q.getAffineYCoord().toBigInteger();
	}

	public String getAlgorithm()
	{
		return "SM2";
	}

	public String getFormat()
	{
		return "X.509";
	}

	public byte[] getEncoded()
	{
		try {
			return new SubjectPublicKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
					GMObjectIdentifiers.sm2p256v1), q.getEncoded(false)).getEncoded("DER");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
