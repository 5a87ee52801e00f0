/*
 * Wraps the SM2 private scalar d and derives its public point d·G at construction, so
 * getSM2PublicKey needs no curve work later. getEncoded builds a PKCS#8 PrivateKeyInfo with the
 * id-ecPublicKey algorithm and the sm2p256v1 curve as its parameter, carrying the key as a 256-bit
 * ECPrivateKey.
 */
package cfca.sadk.algorithm.sm2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PrivateKey;

import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

import cfca.sadk.lib.crypto.bcsoft.BCSoftSM2;

/**
 * SM2私钥：标量 d 及其公钥 d·G，编码为 PKCS#8 PrivateKeyInfo。
 */
public class SM2PrivateKey implements PrivateKey
{
	private static final long serialVersionUID = 1L;

	private final BigInteger d;
	/**
	 * Transient, so a key restored by Java deserialization has a null public key; only d is
	 * serialized.
	 */
	private final transient SM2PublicKey publicKey;

	public SM2PrivateKey(BigInteger d)
	{
		this.d = d;
		this.publicKey = new SM2PublicKey(BCSoftSM2.SM2_PARAMS.getG().multiply(d));
	}

	public BigInteger getDByInt()
	{
		return d;
	}

	public SM2PublicKey getSM2PublicKey()
	{
		return publicKey;
	}

	public String getAlgorithm()
	{
		return "SM2";
	}

	public String getFormat()
	{
		return "PKCS#8";
	}

	public byte[] getEncoded()
	{
		try {
			return new PrivateKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, GMObjectIdentifiers.sm2p256v1),
					new org.bouncycastle.asn1.sec.ECPrivateKey(256, d)).getEncoded("DER");
		} catch (IOException e) {
			// IOException from DER encoding is turned into an unchecked exception so the
			// PrivateKey method signature is kept.
			throw new IllegalStateException(e);
		}
	}
}
