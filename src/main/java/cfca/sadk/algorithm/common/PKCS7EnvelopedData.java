/*
 * Builds two public, mutable tables filled once in the static block: content cipher name to OID,
 * and OID back to name.
 */
package cfca.sadk.algorithm.common;

import java.util.Hashtable;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;

/**
 * 数字信封中内容加密算法的名称与OID对照：MECH_OID 由算法名查OID，OID_MECH 由OID查算法名。
 */
public class PKCS7EnvelopedData
{
	public static final Hashtable MECH_OID = new Hashtable();

	public static final Hashtable OID_MECH = new Hashtable();

	static
	{
		put("DESede/CBC/PKCS7Padding", org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.des_EDE3_CBC);
		put("DESede/ECB/PKCS7Padding", OIWObjectIdentifiers.desEDE);
		put("SM4/CBC/PKCS7Padding", PKCSObjectIdentifiers.SM4_CBC);
		put("SM4/ECB/PKCS7Padding", PKCSObjectIdentifiers.SM4_ECB);
		put("RC4", org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.rc4);
	}

	/**
	 * Writes both directions together so each name and its OID stay paired across the two tables.
	 */
	private static void put(String mechanism, ASN1ObjectIdentifier oid)
	{
		MECH_OID.put(mechanism, oid);
		OID_MECH.put(oid, mechanism);
	}
}
