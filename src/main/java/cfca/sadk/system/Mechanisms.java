/*
 * Holds shared Mechanism constants for five signature algorithms and two lookups: from a name to a
 * Mechanism, and from a signature OID to its digest name. The digest names, for example SHA256,
 * fit JCA names such as SHA256withRSA.
 */
package cfca.sadk.system;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKCSObjectIdentifiers;

/**
 * 常用签名机制，及签名算法名、OID 与摘要算法的对应。
 */
public final class Mechanisms
{
	/**
	 * Shared instances for callers; signMechanismFrom builds new objects and does not return
	 * these.
	 */
	public static final Mechanism M_SM3_SM2 = new Mechanism("sm3WithSM2Encryption");
	public static final Mechanism M_SHA1_RSA = new Mechanism("sha1WithRSAEncryption");
	public static final Mechanism M_SHA256_RSA = new Mechanism("sha256WithRSAEncryption");
	public static final Mechanism M_SHA512_RSA = new Mechanism("sha512WithRSAEncryption");
	public static final Mechanism M_MD5_RSA = new Mechanism("md5WithRSAEncryption");

	private Mechanisms()
	{
	}

	/** 签名算法名对应的机制，未知时为null */
	public static Mechanism signMechanismFrom(String signatureAlgName)
	{
		// A name counts as known when Mechanism.getObjectIdentifier finds an OID for it; each call
		// creates a new Mechanism.
		return Mechanism.getObjectIdentifier(signatureAlgName) == null ? null : new Mechanism(signatureAlgName);
	}

	/** 签名算法OID的摘要算法名（SM3、SHA1、SHA256、SHA512、MD5），未知时为null */
	public static String getDigestAlgorithmName(ASN1ObjectIdentifier oid)
	{
		// Matching is by OID equality, so a null oid matches none of these checks and the method
		// returns null.
		if (PKCSObjectIdentifiers.sm3WithSM2Encryption.equals(oid)) return "SM3";
		if (PKCSObjectIdentifiers.sha1WithRSAEncryption.equals(oid)) return "SHA1";
		if (PKCSObjectIdentifiers.sha256WithRSAEncryption.equals(oid)) return "SHA256";
		if (PKCSObjectIdentifiers.sha512WithRSAEncryption.equals(oid)) return "SHA512";
		if (PKCSObjectIdentifiers.md5WithRSAEncryption.equals(oid)) return "MD5";
		return null;
	}
}
