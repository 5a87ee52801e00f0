package cfca.sadk.signature.sm2;

import java.security.PublicKey;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2HashZValue;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.algorithm.sm2.SM2Result;
import cfca.sadk.algorithm.sm2.SM3Digest;
import cfca.sadk.lib.crypto.bcsoft.BCSoftSM2;

/**
 * SM2 签名验证：DER 编码的 SEQUENCE {r, s}，签名值为 SM3(Z||M) 上的 SM2 签名。
 */
public final class SM2SignUtil
{
	private SM2SignUtil()
	{
	}

	/** userId 为 null 时使用默认ID；签名不符或格式错误返回 false */
	public static boolean verify(byte[] data, byte[] userId, byte[] signature, PublicKey publicKey)
			throws PKIException
	{
		if (!(publicKey instanceof SM2PublicKey)) {
			throw new PKIException("SM2 verify failure: not an SM2 public key");
		}
		SM2PublicKey key = (SM2PublicKey) publicKey;
		SM2Result result = new SM2Result();
		try {
			ASN1Sequence seq = ASN1Sequence.getInstance(signature);
			result.r = ASN1Integer.getInstance(seq.getObjectAt(0)).getPositiveValue();
			result.s = ASN1Integer.getInstance(seq.getObjectAt(1)).getPositiveValue();
		} catch (Exception e) {
			return false;
		}
		byte[] z = SM2HashZValue.getZa(key.getPubXByInt(), key.getPubYByInt(), userId);
		SM3Digest sm3 = new SM3Digest();
		sm3.update(z, 0, z.length);
		sm3.update(data, 0, data.length);
		byte[] e = new byte[32];
		sm3.doFinal(e, 0);
		return new BCSoftSM2().verify(e, key.getQ(), result);
	}
}
