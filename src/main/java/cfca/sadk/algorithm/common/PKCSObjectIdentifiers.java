/*
 * Gathers the OIDs this package uses as constants taken from BouncyCastle's PKCS, OIW, NIST and GM
 * tables, so other classes can refer to one name per algorithm. As interface fields, they are
 * implicitly public static final.
 */
package cfca.sadk.algorithm.common;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * 本工具包使用的对象标识符（PKCS、摘要算法与国密 GM/T 0006 的公开OID）。
 */
public interface PKCSObjectIdentifiers
{
	ASN1ObjectIdentifier data = org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.data;
	ASN1ObjectIdentifier signedData = org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.signedData;
	ASN1ObjectIdentifier envelopedData = org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.envelopedData;
	ASN1ObjectIdentifier encryptedData = org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.encryptedData;
	ASN1ObjectIdentifier rsaEncryption = org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.rsaEncryption;
	ASN1ObjectIdentifier md5WithRSAEncryption = org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.md5WithRSAEncryption;
	ASN1ObjectIdentifier sha1WithRSAEncryption = org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.sha1WithRSAEncryption;
	ASN1ObjectIdentifier sha256WithRSAEncryption = org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.sha256WithRSAEncryption;
	ASN1ObjectIdentifier sha512WithRSAEncryption = org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.sha512WithRSAEncryption;
	ASN1ObjectIdentifier md5 = org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.md5;
	/**
	 * SHA-1 comes from the OIW arc and SHA-256 and SHA-512 from NIST, not from PKCS; these are the
	 * digest algorithm identifiers PKCS7SignedData writes.
	 */
	ASN1ObjectIdentifier sha1 = org.bouncycastle.asn1.oiw.OIWObjectIdentifiers.idSHA1;
	ASN1ObjectIdentifier sha256 = org.bouncycastle.asn1.nist.NISTObjectIdentifiers.id_sha256;
	ASN1ObjectIdentifier sha512 = org.bouncycastle.asn1.nist.NISTObjectIdentifiers.id_sha512;

	/** GM/T 0006: SM2、SM3、SM4 与 SM2 签名 */
	ASN1ObjectIdentifier SM2_pubKey = org.bouncycastle.asn1.gm.GMObjectIdentifiers.sm2p256v1;
	/**
	 * sm3 is the digest used in SM2 signed data, sm2sign_with_sm3 goes by the name
	 * sm3WithSM2Encryption here, and the two SM4 entries are envelope content ciphers.
	 */
	ASN1ObjectIdentifier sm3 = org.bouncycastle.asn1.gm.GMObjectIdentifiers.sm3;
	ASN1ObjectIdentifier sm3WithSM2Encryption = org.bouncycastle.asn1.gm.GMObjectIdentifiers.sm2sign_with_sm3;
	ASN1ObjectIdentifier SM4_CBC = org.bouncycastle.asn1.gm.GMObjectIdentifiers.sms4_cbc;
	ASN1ObjectIdentifier SM4_ECB = org.bouncycastle.asn1.gm.GMObjectIdentifiers.sms4_ecb;
	ASN1ObjectIdentifier sm2Encrypt = org.bouncycastle.asn1.gm.GMObjectIdentifiers.sm2encrypt;
}
