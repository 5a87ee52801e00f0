/*
 * Tests whether an object identifier is the SM3-with-SM2 signature OID.
 */
package cfca.sadk.algorithm.util;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

import cfca.sadk.algorithm.common.PKCSObjectIdentifiers;

/**
 * SM2 相关 OID 的判断。
 */
public final class SM2OIDUtil
{
	private SM2OIDUtil()
	{
	}

	/** OID 为 sm3WithSM2Encryption（1.2.156.10197.1.501） */
	public static boolean isSm3WithSM2Encryption(ASN1ObjectIdentifier oid)
	{
		// The constant is the receiver, so a null oid simply gives false.
		return PKCSObjectIdentifiers.sm3WithSM2Encryption.equals(oid);
	}
}
