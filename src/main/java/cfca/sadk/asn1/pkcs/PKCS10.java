/*
 * Builds certification requests from freshly generated or caller-supplied keys, and reads existing
 * ones back into fields. Generation runs key pair, then CertificationRequestInfo, then a signature
 * over the info's DER by a Session, then a CertificationRequest whose DER is Base64-encoded.
 * Loading accepts DER or Base64 and fills the public key, subject, algorithm name, signature,
 * attributes, key size and request type. Each load or generation overwrites what the previous one
 * left, and every getter returns that latest state. Methods without a Session argument use one
 * opened lazily on the software library and kept for the object's lifetime.
 */
package cfca.sadk.asn1.pkcs;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKCSObjectIdentifiers;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.lib.crypto.JCrypto;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.util.Base64;

/**
 * PKCS#10 证书请求：生成（返回 Base64 文本字节）、解析与验签。
 * 单证请求（类型 1）只带签名公钥；双证请求（类型 2）另生成一对临时密钥，其公钥的
 * SubjectPublicKeyInfo DER 以 OCTET STRING 放入属性 {@link #TEMPORARY_PUBLIC_KEY}（本工具包按 X.667 UUID 自定的 OID）。
 * 签名算法为 sm3WithSM2Encryption（SM2 密钥）或 RSA 签名算法（RSA 密钥）。
 */
public class PKCS10
{
	/** 双证请求中临时公钥属性的 OID（2.25 下的 UUID OID） */
	static final ASN1ObjectIdentifier TEMPORARY_PUBLIC_KEY = new ASN1ObjectIdentifier("2.25.288975863505948102008665353458802491605");

	private static final String DEFAULT_DN = "CN=certRequisition,O=ExampleOrg CERT,C=CN";

	/**
	 * Set by the constructor, or by session() when first needed. The overloads that take a Session
	 * never read or change it.
	 */
	private Session session;
	private PrivateKey privateKey;
	private PublicKey publicKey;
	private PrivateKey temporaryPrivateKey;
	private PublicKey temporaryPublicKey;
	private CertificationRequest request;
	private ASN1Set attributes;
	private String subject;
	private String signatureAlgorithm;
	private byte[] signature;
	/**
	 * RSA modulus size in bits, or 256 for any other key; 0 until something is generated or
	 * loaded.
	 */
	private int keySize;
	/**
	 * 1 or 2 as returned by getCertReqType, and 0 before any generation or load.
	 */
	private int certReqType;
	/**
	 * Result of the last isP10RequestSignatureValid call, false until then.
	 */
	private boolean verifyState;

	public PKCS10()
	{
	}

	public PKCS10(Session session)
	{
		this.session = session;
	}

	/** 生成签名密钥对并作单证请求 */
	public byte[] generatePKCS10Request(Mechanism signatureMechanism, int keySize, Session session) throws PKIException
	{
		KeyPair keyPair = generateKeyPair(signatureMechanism, keySize, session);
		this.privateKey = keyPair.getPrivate();
		this.publicKey = keyPair.getPublic();
		// For RSA the requested size is recorded, not read from the generated modulus as load
		// does.
		this.keySize = publicKey instanceof RSAPublicKey ? keySize : 256;
		this.certReqType = 1;
		// Null attributes become an empty SET in generateCertificationRequestInfo.
		return generatePKCS10Request(signatureMechanism, new X500Name(DEFAULT_DN), null, publicKey, privateKey, session);
	}

	/** 生成签名密钥对与临时密钥对，临时公钥放入属性，作双证请求 */
	public byte[] generateDoublePKCS10Request(Mechanism signatureMechanism, int keySize, Session session) throws PKIException
	{
		KeyPair keyPair = generateKeyPair(signatureMechanism, keySize, session);
		// Both pairs use the same algorithm and size, so the temporary key matches the signing key
		// type.
		KeyPair temporary = generateKeyPair(signatureMechanism, keySize, session);
		this.privateKey = keyPair.getPrivate();
		this.publicKey = keyPair.getPublic();
		this.temporaryPrivateKey = temporary.getPrivate();
		this.temporaryPublicKey = temporary.getPublic();
		this.keySize = publicKey instanceof RSAPublicKey ? keySize : 256;
		this.certReqType = 2;
		// The attribute holds a SET with one OCTET STRING wrapping the temporary public key's
		// encoding. getTemporaryPublicKeyDataFromAttributes reads it back by taking the first
		// value.
		ASN1Set attrs = new DERSet(new Attribute(TEMPORARY_PUBLIC_KEY, new DERSet(new DEROctetString(temporaryPublicKey.getEncoded()))));
		return generatePKCS10Request(signatureMechanism, new X500Name(DEFAULT_DN), attrs, publicKey, privateKey, session);
	}

	public byte[] generatePKCS10Request(Mechanism signatureMechanism, X500Name dnname, ASN1Set attributes,
			PublicKey signPublicKey, PrivateKey signPrivateKey) throws PKIException
	{
		return generatePKCS10Request(signatureMechanism, dnname, attributes, signPublicKey, signPrivateKey, session());
	}

	/** 用给定会话以私钥签名请求信息 */
	public byte[] generatePKCS10Request(Mechanism signatureMechanism, X500Name dnname, ASN1Set attributes,
			PublicKey signPublicKey, PrivateKey signPrivateKey, Session session) throws PKIException
	{
		CertificationRequestInfo info = generateCertificationRequestInfo(dnname, attributes, signPublicKey);
		byte[] signature;
		try {
			// The signature covers exactly the DER of the info. Verification re-encodes the info
			// in DER, so both sides must agree byte for byte. Any failure here becomes a SIGN
			// exception.
			signature = session.sign(signatureMechanism, signPrivateKey, parseCertificationRequestInfoToBytes(info));
		} catch (Exception e) {
			throw new PKIException(PKIException.SIGN, PKIException.SIGN_DES, e);
		}
		return generatePKCS10Request(signatureMechanism, info, signature);
	}

	public byte[] generatePKCS10Request(Mechanism signatureMechanism, X500Name dnname, ASN1Set attributes,
			PublicKey publicKey, byte[] signature) throws PKIException
	{
		// Lets an outside signer supply the signature, which must have been made over the DER of
		// the info built from the same dnname, attributes and publicKey.
		return generatePKCS10Request(signatureMechanism, generateCertificationRequestInfo(dnname, attributes, publicKey), signature);
	}

	public byte[] generatePKCS10Request(Mechanism signatureMechanism, CertificationRequestInfo certificationRequestInfo,
			byte[] signature) throws PKIException
	{
		// Unknown mechanism types are rejected here, before any encoding.
		ASN1ObjectIdentifier oid = Mechanism.getObjectIdentifier(signatureMechanism.getMechanismType());
		if (oid == null) {
			throw new PKIException(PKIException.NONSUPPORT_SIGALG, PKIException.NONSUPPORT_SIGALG_DES + ": " + signatureMechanism.getMechanismType());
		}
		try {
			// The algorithm parameters are always NULL, whichever algorithm is named.
			CertificationRequest request = new CertificationRequest(certificationRequestInfo,
					new AlgorithmIdentifier(oid, DERNull.INSTANCE), new DERBitString(signature));
			// The result is Base64 text as bytes, not DER; load takes either form.
			return Base64.encode(request.getEncoded(ASN1Encoding.DER));
		} catch (Exception e) {
			throw new PKIException("PKCS10 encode failure", e);
		}
	}

	/** 属性为 null 时放入空集合（PKCS#10 要求该字段） */
	public CertificationRequestInfo generateCertificationRequestInfo(X500Name dnname, ASN1Set attributes, PublicKey publicKey)
	{
		// The key's getEncoded output must itself be a SubjectPublicKeyInfo DER, or getInstance
		// throws.
		return new CertificationRequestInfo(dnname, SubjectPublicKeyInfo.getInstance(publicKey.getEncoded()),
				attributes == null ? new DERSet() : attributes);
	}

	public byte[] parseCertificationRequestInfoToBytes(CertificationRequestInfo certificationRequestInfo) throws PKIException
	{
		try {
			return certificationRequestInfo.getEncoded(ASN1Encoding.DER);
		} catch (Exception e) {
			throw new PKIException("CertificationRequestInfo encode failure", e);
		}
	}

	public PrivateKey getTemporaryPrivateKey()
	{
		return temporaryPrivateKey;
	}

	public PublicKey getTemporaryPublicKey()
	{
		return temporaryPublicKey;
	}

	public PrivateKey getPrivateKey()
	{
		return privateKey;
	}

	public PublicKey getPublicKey()
	{
		return publicKey;
	}

	public ASN1Set getAttributes()
	{
		return attributes;
	}

	/** DER 或 Base64 文本 */
	public void load(byte[] certificationRequestData) throws PKIException
	{
		CertificationRequest request;
		try {
			// A DER request starts with the SEQUENCE tag 0x30, while its Base64 text starts with
			// 'M', so the first byte tells the two apart. An empty array fails here and is
			// reported as a decode failure.
			byte[] der = certificationRequestData[0] == 0x30 ? certificationRequestData : Base64.decode(certificationRequestData);
			request = CertificationRequest.getInstance(der);
		} catch (Exception e) {
			throw new PKIException("PKCS10 decode failure", e);
		}
		load(request);
	}

	public void load(CertificationRequest certificationRequest) throws PKIException
	{
		try {
			CertificationRequestInfo info = certificationRequest.getCertificationRequestInfo();
			// The public key is read first because keySize below depends on its type. Its own
			// PKIException passes through unchanged.
			this.publicKey = getPubKeyFromSubPubKeyInfo(info.getSubjectPublicKeyInfo());
			this.subject = info.getSubject().toString();
			this.signatureAlgorithm = Mechanism.getSignatureAlgName(certificationRequest.getSignatureAlgorithm());
			this.signature = certificationRequest.getSignature().getOctets();
			this.attributes = info.getAttributes();
			// A 2048-bit modulus gives 2048, for example, while SM2 keys are fixed at 256.
			this.keySize = publicKey instanceof RSAPublicKey ? ((RSAPublicKey) publicKey).getModulus().bitLength() : 256;
			this.certReqType = getTemporaryPublicKeyDataFromAttributes(attributes) == null ? 1 : 2;
			// The request is stored last, so it changes only once every field above has been read.
			this.request = certificationRequest;
		} catch (PKIException e) {
			throw e;
		} catch (Exception e) {
			throw new PKIException("PKCS10 parse failure", e);
		}
	}

	public int getKeySize()
	{
		return keySize;
	}

	public String getSubjectFromP10Request(byte[] base64P10RequestData) throws PKIException
	{
		// Each of these helpers reloads the request and so replaces all state left by earlier
		// calls.
		load(base64P10RequestData);
		return subject;
	}

	public String getSignatureAlgorithmFromP10Request(byte[] base64P10RequestData) throws PKIException
	{
		load(base64P10RequestData);
		return signatureAlgorithm;
	}

	public String getSubject()
	{
		return subject;
	}

	public String getSignatureAlgorithm()
	{
		return signatureAlgorithm;
	}

	public byte[] getSignature()
	{
		return signature;
	}

	/** 1 单证请求，2 双证请求 */
	public int getCertReqType()
	{
		return certReqType;
	}

	public byte[] getSignatureFromP10Request(byte[] base64P10RequestData) throws PKIException
	{
		load(base64P10RequestData);
		return signature;
	}

	/** 载入请求并以其公钥验签 */
	public boolean isP10RequestSignatureValid(byte[] base64P10RequestData) throws PKIException
	{
		load(base64P10RequestData);
		// The name produced during load must map back to an OID; otherwise the algorithm is
		// unsupported.
		if (Mechanism.getObjectIdentifier(signatureAlgorithm) == null) {
			throw new PKIException(PKIException.NONSUPPORT_SIGALG, PKIException.NONSUPPORT_SIGALG_DES + ": " + signatureAlgorithm);
		}
		// Verifies with the public key carried inside the request itself, over the DER re-encoding
		// of its info.
		verifyState = session().verify(new Mechanism(signatureAlgorithm), publicKey,
				parseCertificationRequestInfoToBytes(request.getCertificationRequestInfo()), signature);
		return verifyState;
	}

	public boolean getP10RequestVerifyState()
	{
		return verifyState;
	}

	/** SM2 公钥（算法或曲线为 sm2p256v1）或 RSA 公钥 */
	public PublicKey getPubKeyFromSubPubKeyInfo(SubjectPublicKeyInfo subjectPublicKeyInfo) throws PKIException
	{
		try {
			AlgorithmIdentifier alg = subjectPublicKeyInfo.getAlgorithm();
			// SM2 is accepted when the SM2 OID is either the algorithm itself or its parameter,
			// and the key is built from the raw bit-string octets. RSA goes through the JDK
			// KeyFactory with the full SubjectPublicKeyInfo DER.
			if (PKCSObjectIdentifiers.SM2_pubKey.equals(alg.getAlgorithm()) || PKCSObjectIdentifiers.SM2_pubKey.equals(alg.getParameters())) {
				return new SM2PublicKey(subjectPublicKeyInfo.getPublicKeyData().getOctets());
			}
			if (PKCSObjectIdentifiers.rsaEncryption.equals(alg.getAlgorithm())) {
				return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(subjectPublicKeyInfo.getEncoded(ASN1Encoding.DER)));
			}
		} catch (Exception e) {
			throw new PKIException(PKIException.KEY_SPKI, PKIException.KEY_SPKI_DES, e);
		}
		// Reached only for algorithms that are neither SM2 nor RSA.
		throw new PKIException(PKIException.KEY_SPKI, PKIException.KEY_SPKI_DES + ": " + subjectPublicKeyInfo.getAlgorithm().getAlgorithm());
	}

	/** 属性中临时公钥的 SubjectPublicKeyInfo DER，无此属性时为 null */
	public byte[] getTemporaryPublicKeyDataFromAttributes(ASN1Set attributes) throws PKIException
	{
		if (attributes == null) {
			return null;
		}
		try {
			// The first attribute with the temporary-key OID wins, and only its first value is
			// read. A value that is not an OCTET STRING is a parse failure.
			for (ASN1Encodable element : attributes.toArray()) {
				Attribute attribute = Attribute.getInstance(element);
				if (TEMPORARY_PUBLIC_KEY.equals(attribute.getAttrType())) {
					return ASN1OctetString.getInstance(attribute.getAttrValues().getObjectAt(0)).getOctets();
				}
			}
		} catch (Exception e) {
			throw new PKIException("PKCS10 attributes parse failure", e);
		}
		return null;
	}

	/** 签名算法定密钥类型：sm3WithSM2Encryption 为 SM2（256位），其余为 RSA */
	private static KeyPair generateKeyPair(Mechanism signatureMechanism, int keySize, Session session) throws PKIException
	{
		// Only an OID equal to sm3WithSM2Encryption selects SM2. Any other mechanism, including
		// one with no OID, yields RSA of keySize bits.
		boolean sm2 = PKCSObjectIdentifiers.sm3WithSM2Encryption.equals(Mechanism.getObjectIdentifier(signatureMechanism.getMechanismType()));
		return session.generateKeyPair(new Mechanism(sm2 ? "SM2" : "RSA"), sm2 ? 256 : keySize);
	}

	/** 构造时给的会话，未给时为 JSOFT_LIB 会话 */
	private Session session() throws PKIException
	{
		// The software library is initialised and a session opened once, then reused by every
		// later call on this object.
		if (session == null) {
			JCrypto.getInstance().initialize(JCrypto.JSOFT_LIB, null);
			session = JCrypto.getInstance().openSession(JCrypto.JSOFT_LIB);
		}
		return session;
	}
}
