/*
 * Names an algorithm by its type string plus an optional parameter, and keeps two lookup tables:
 * the content ciphers accepted for RSA envelopes, and signature algorithm names mapped to OIDs.
 * Name-to-OID lookups ignore case because keys are stored upper-case and the query is upper-cased.
 */
package cfca.sadk.algorithm.common;

import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * 算法标识：算法类型名（如 SM2、RSA/ECB/PKCS1PADDING、SM4/CBC/PKCS7Padding、sm3WithSM2Encryption）与参数。
 */
public class Mechanism extends MechanismKit
{
	/** RSA 数字信封的内容加密算法（名称须与 PKCS7EnvelopedData.MECH_OID 中的完全一致） */
	private static final String[] SYMMETRIC = {"DESede/CBC/PKCS7Padding", "DESede/ECB/PKCS7Padding", "RC4"};

	/** 签名算法名与OID */
	private static final Map<String, ASN1ObjectIdentifier> SIGNATURE_OID = new HashMap<String, ASN1ObjectIdentifier>();

	static
	{
		SIGNATURE_OID.put("SM3WITHSM2ENCRYPTION", PKCSObjectIdentifiers.sm3WithSM2Encryption);
		SIGNATURE_OID.put("SHA1WITHRSAENCRYPTION", PKCSObjectIdentifiers.sha1WithRSAEncryption);
		SIGNATURE_OID.put("SHA256WITHRSAENCRYPTION", PKCSObjectIdentifiers.sha256WithRSAEncryption);
		SIGNATURE_OID.put("SHA512WITHRSAENCRYPTION", PKCSObjectIdentifiers.sha512WithRSAEncryption);
		SIGNATURE_OID.put("MD5WITHRSAENCRYPTION", PKCSObjectIdentifiers.md5WithRSAEncryption);
	}

	public Mechanism(String mechanismType)
	{
		super(mechanismType);
	}

	public Mechanism(String mechanismType, Object param)
	{
		super(mechanismType, param);
	}

	/**
	 * Exact, case-sensitive match against SYMMETRIC; for example "SM4/CBC/PKCS7Padding" returns
	 * false because it is not listed.
	 */
	public static boolean isSymmetricAlgorithmValid(String algorithm)
	{
		for (String name : SYMMETRIC) {
			if (name.equals(algorithm)) {
				return true;
			}
		}
		return false;
	}

	/** 签名算法名的OID，未知时为null */
	public static ASN1ObjectIdentifier getObjectIdentifier(String signatureAlgName)
	{
		return signatureAlgName == null ? null : SIGNATURE_OID.get(signatureAlgName.toUpperCase());
	}

	/** 签名算法标识的算法名（如 sha256WithRSAEncryption），未知时为OID本身 */
	public static String getSignatureAlgName(AlgorithmIdentifier algId)
	{
		// Walks the known names in a fixed order and returns the first whose OID matches, so the
		// result has the mixed-case spelling. An OID not in the table comes back as its dotted
		// string, which getObjectIdentifier then maps to null.
		ASN1ObjectIdentifier oid = algId.getAlgorithm();
		for (String name : new String[] {"sm3WithSM2Encryption", "sha1WithRSAEncryption", "sha256WithRSAEncryption",
				"sha512WithRSAEncryption", "md5WithRSAEncryption"}) {
			if (SIGNATURE_OID.get(name.toUpperCase()).equals(oid)) {
				return name;
			}
		}
		return oid.getId();
	}
}
