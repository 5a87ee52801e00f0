/*
 * Builds and checks PKCS#7 SignedData with a single signer. Signing either passes the data to the
 * session or, for SM2 with sm2WithoutZ set, signs the bare SM3 hash directly and DER-encodes r and
 * s. packageSignedData then wraps the signature together with the signer certificate. Verifying
 * needs loadDERData first, because every getter and verify method reads the first SignerInfo from
 * signedData. Set sm2WithoutZ the same way on the signing and the verifying object, since on each
 * side it decides whether the bare-hash path or the session is used.
 */
package cfca.sadk.algorithm.common;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;

import cfca.sadk.algorithm.sm2.SM2PrivateKey;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.algorithm.sm2.SM2Result;
import cfca.sadk.algorithm.sm2.SM3Digest;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.lib.crypto.bcsoft.BCSoftSM2;
import cfca.sadk.signature.rsa.RSAPackageUtil;
import cfca.sadk.system.Mechanisms;
import cfca.sadk.x509.certificate.X509Cert;

/**
 * PKCS#7 签名数据（RFC 2315 SignedData）的封装、解析与验证。
 * 格式：ContentInfo{signedData, SignedData{版本1, 摘要算法集, ContentInfo{data, 原文（不带原文时缺省）},
 * 证书集, 一个 SignerInfo}}。SignerInfo 以签名证书的颁发者与序列号标识签名者，不带认证属性；
 * 摘要算法为签名算法所用的摘要（sm3、sha1、sha256、sha512、md5），签名算法标识即签名算法本身的 OID
 * （如 sha256WithRSAEncryption、GM/T 0006 的 sm3WithSM2Encryption）；SM2 签名值为 DER SEQUENCE {r, s}。
 */
public class PKCS7SignedData
{
	/**
	 * Supplies sign and verify for every case except the SM2 bare-hash path.
	 */
	private final Session session;

	/** SM2 签名只对原文的 SM3 杂凑（不含 Z 值） */
	private boolean sm2WithoutZ;

	/**
	 * Set only by loadDERData and null until then, so the verify and getter methods fail if called
	 * first.
	 */
	private SignedData signedData;

	public PKCS7SignedData(Session session)
	{
		this.session = session;
	}

	public void setSM2WithoutZ(boolean sm2WithoutZ)
	{
		this.sm2WithoutZ = sm2WithoutZ;
	}

	/**
	 * 把已算好的签名封装为 DER 编码的 PKCS#7 SignedData。
	 *
	 * @param hasSourceData 是否带原文
	 * @param contentType 原文的内容类型，null 为 data
	 * @param certs certs[0] 为签名证书
	 */
	public byte[] packageSignedData(boolean hasSourceData, ASN1ObjectIdentifier contentType, byte[] sourceData, byte[] signature,
			Mechanism mechanism, X509Cert[] certs) throws PKIException
	{
		// The digest comes from the signature OID; a name missing from Mechanism's table gives a
		// null OID and so a null digest, which raises NONSUPPORT_SIGALG before any encoding.
		ASN1ObjectIdentifier sigOid = Mechanism.getObjectIdentifier(mechanism.getMechanismType());
		ASN1ObjectIdentifier digestOid = digestOid(sigOid);
		if (digestOid == null) {
			throw new PKIException(PKIException.NONSUPPORT_SIGALG, PKIException.NONSUPPORT_SIGALG_DES + ": " + mechanism.getMechanismType());
		}
		try {
			AlgorithmIdentifier digestAlg = new AlgorithmIdentifier(digestOid, DERNull.INSTANCE);
			ASN1EncodableVector certVector = new ASN1EncodableVector();
			// All certificates go into the set in the given order, but only certs[0] identifies
			// the signer; an empty or null array fails inside the try and is wrapped as a package
			// failure.
			for (X509Cert cert : certs) {
				certVector.add(cert.getCertStructure());
			}
			X509Cert signer = certs[0];
			// The signer is identified by issuer and serial, with no authenticated attributes, so
			// the signature covers the raw content itself.
			SignerInfo signerInfo = new SignerInfo(new ASN1Integer(1), new IssuerAndSerialNumber(signer.getIssuerX500Name(), signer.getSerialNumber()),
					digestAlg, null, new AlgorithmIdentifier(sigOid), new DEROctetString(signature), null);
			// Without source data the content is left absent, giving a detached signature that can
			// be verified only with verifyP7SignedData and the original bytes.
			ContentInfo content = new ContentInfo(contentType == null ? PKCSObjectIdentifiers.data : contentType,
					hasSourceData ? new DEROctetString(sourceData) : null);
			SignedData sd = new SignedData(new ASN1Integer(1), new DERSet(digestAlg), content, new DERSet(certVector), null,
					new DERSet(signerInfo));
			return new ContentInfo(PKCSObjectIdentifiers.signedData, sd).getEncoded(ASN1Encoding.DER);
		} catch (Exception e) {
			throw new PKIException("PKCS7 SignedData package failure", e);
		}
	}

	/** 用私钥签名（SM2 签名按 setSM2WithoutZ 的设置）并封装为 DER 编码的 PKCS#7 SignedData */
	public byte[] signP7SignedData(boolean hasSourceData, byte[] sourceData, Mechanism mechanism, PrivateKey privateKey, X509Cert cert)
			throws PKIException
	{
		byte[] signature;
		// Both conditions are needed: the flag alone leaves RSA on the session path.
		if (sm2WithoutZ && isSM2(mechanism)) {
			SM2Result result = new SM2Result();
			// Signs the 32-byte SM3 hash directly with the scalar d; the cast fails for a private
			// key that is not an SM2PrivateKey.
			new BCSoftSM2().sign(sm3(sourceData), ((SM2PrivateKey) privateKey).getDByInt(), result);
			try {
				// r and s become a DER SEQUENCE of two INTEGERs, the same form verifyP7SignedData
				// decodes.
				signature = new DERSequence(new ASN1Encodable[] {new ASN1Integer(result.r), new ASN1Integer(result.s)}).getEncoded(ASN1Encoding.DER);
			} catch (Exception e) {
				throw new PKIException(PKIException.SIGN, PKIException.SIGN_DES, e);
			}
		} else {
			signature = session.sign(mechanism, privateKey, sourceData);
		}
		// Uses the default data content type and only this one certificate.
		return packageSignedData(hasSourceData, null, sourceData, signature, mechanism, new X509Cert[] {cert});
	}

	public void loadDERData(byte[] derData) throws PKIException
	{
		try {
			// Any parse error becomes a PKIException, while the content-type check's own
			// PKIException is rethrown unchanged rather than wrapped again.
			ContentInfo contentInfo = ContentInfo.getInstance(ASN1Primitive.fromByteArray(derData));
			if (!PKCSObjectIdentifiers.signedData.equals(contentInfo.getContentType())) {
				throw new PKIException("not a PKCS7 SignedData: " + contentInfo.getContentType());
			}
			this.signedData = SignedData.getInstance(contentInfo.getContent());
		} catch (PKIException e) {
			throw e;
		} catch (Exception e) {
			throw new PKIException("PKCS7 SignedData decode failure", e);
		}
	}

	/** 带原文的签名是否成立 */
	public boolean verifyP7SignedDataAttach() throws PKIException
	{
		// Throws when the content is detached, since there is nothing to verify against.
		byte[] source = getSourceData();
		if (source == null) {
			throw new PKIException("PKCS7 SignedData has no source data");
		}
		return verifyP7SignedData(source);
	}

	/** 签名对所给原文是否成立 */
	public boolean verifyP7SignedData(byte[] sourceData) throws PKIException
	{
		// Only the first SignerInfo is checked; any further signers are ignored.
		SignerInfo signerInfo = SignerInfo.getInstance(signedData.getSignerInfos().getObjectAt(0));
		String sigAlgName = Mechanism.getSignatureAlgName(signerInfo.getDigestEncryptionAlgorithm());
		// An unknown signature OID comes back from getSignatureAlgName as a dotted string, which
		// has no table entry, so it is reported as unsupported.
		if (Mechanism.getObjectIdentifier(sigAlgName) == null) {
			throw new PKIException(PKIException.NONSUPPORT_SIGALG, PKIException.NONSUPPORT_SIGALG_DES + ": " + sigAlgName);
		}
		Mechanism mechanism = new Mechanism(sigAlgName);
		// The key comes from the certificate matching the SignerInfo; getSignerX509Cert throws if
		// none matches.
		PublicKey publicKey = getSignerX509Cert().getPublicKey();
		byte[] signature = signerInfo.getEncryptedDigest().getOctets();
		if (sm2WithoutZ && isSM2(mechanism)) {
			try {
				// Malformed r or s values surface as RuntimeException and are wrapped, whereas a
				// signature that simply does not match returns false.
				ASN1Sequence seq = ASN1Sequence.getInstance(signature);
				SM2Result result = new SM2Result();
				result.r = ASN1Integer.getInstance(seq.getObjectAt(0)).getPositiveValue();
				result.s = ASN1Integer.getInstance(seq.getObjectAt(1)).getPositiveValue();
				return new BCSoftSM2().verify(sm3(sourceData), ((SM2PublicKey) publicKey).getQ(), result);
			} catch (RuntimeException e) {
				throw new PKIException("SM2 signature decode failure", e);
			}
		}
		if (session.verify(mechanism, publicKey, sourceData, signature)) {
			return true;
		}
		// When the session rejects an RSA signature, the block is tried once more as a bare digest
		// without DigestInfo; an SM2 signature gets no second try.
		return !isSM2(mechanism) && holdsBareDigest(signerInfo, publicKey, sourceData, signature);
	}

	/** RSA 签名块也可只含原文摘要本身而不含 DigestInfo（RSASignatureImpl 的 PKCS#7 封装签名在 isDERCoding 为 false 时如此） */
	private static boolean holdsBareDigest(SignerInfo signerInfo, PublicKey publicKey, byte[] sourceData, byte[] signature)
	{
		try {
			// The digest is looked up by the dotted OID string; an OID unknown to the JCA
			// provider, or any decryption failure, yields false.
			MessageDigest md = MessageDigest.getInstance(signerInfo.getDigestAlgorithm().getAlgorithm().getId());
			return RSAPackageUtil.isRSAHashEqual(RSAPackageUtil.decrypt(signature, publicKey), md.digest(sourceData));
		} catch (Exception e) {
			return false;
		}
	}

	/** 签名者证书：证书集中与 SignerInfo 的颁发者和序列号相符的证书 */
	public X509Cert getSignerX509Cert() throws PKIException
	{
		// Matches on both issuer name and serial number; a missing certificate set, or one without
		// the match, throws rather than returning null.
		IssuerAndSerialNumber id = SignerInfo.getInstance(signedData.getSignerInfos().getObjectAt(0)).getIssuerAndSerialNumber();
		BigInteger serial = id.getCertificateSerialNumber().getValue();
		if (signedData.getCertificates() != null) {
			for (int i = 0; i < signedData.getCertificates().size(); i++) {
				Certificate cert = Certificate.getInstance(signedData.getCertificates().getObjectAt(i));
				if (cert.getIssuer().equals(id.getName()) && cert.getSerialNumber().getValue().equals(serial)) {
					try {
						return new X509Cert(cert.getEncoded(ASN1Encoding.DER));
					} catch (Exception e) {
						throw new PKIException(PKIException.CERT_BYTES, PKIException.CERT_BYTES_DES, e);
					}
				}
			}
		}
		throw new PKIException("PKCS7 SignedData has no signer certificate");
	}

	/** 带原文时为原文，否则为 null */
	public byte[] getSourceData()
	{
		ASN1Encodable content = signedData.getContentInfo().getContent();
		// Content that is present but not an OCTET STRING makes getInstance throw.
		return content == null ? null : ASN1OctetString.getInstance(content).getOctets();
	}

	private static boolean isSM2(Mechanism mechanism)
	{
		// Decided by OID, so any casing of the SM2 signature name counts.
		return PKCSObjectIdentifiers.sm3WithSM2Encryption.equals(Mechanism.getObjectIdentifier(mechanism.getMechanismType()));
	}

	private static byte[] sm3(byte[] data)
	{
		SM3Digest sm3 = new SM3Digest();
		sm3.update(data, 0, data.length);
		// The whole 32-byte SM3 digest of the data, with no Z value prepended.
		byte[] e = new byte[32];
		sm3.doFinal(e, 0);
		return e;
	}

	private static ASN1ObjectIdentifier digestOid(ASN1ObjectIdentifier sigOid)
	{
		// Maps the signature OID to the digest name from Mechanisms and then to a digest OID; if
		// the name is "SHA256", NIST id_sha256 is used. Any other name, or a null OID, gives null.
		String name = sigOid == null ? null : Mechanisms.getDigestAlgorithmName(sigOid);
		if ("SM3".equals(name)) return PKCSObjectIdentifiers.sm3;
		if ("SHA1".equals(name)) return PKCSObjectIdentifiers.sha1;
		if ("SHA256".equals(name)) return PKCSObjectIdentifiers.sha256;
		if ("SHA512".equals(name)) return PKCSObjectIdentifiers.sha512;
		if ("MD5".equals(name)) return PKCSObjectIdentifiers.md5;
		return null;
	}
}
