/*
 * Builds and signs an X.509 v2 certificate revocation list. Setters and addRevokeCert feed a
 * V2TBSCertListGenerator, and extensions collect in a Hashtable until signing. setSignatureAlg,
 * setIssuer and setThisUpdate must all run before generateCRL, which checks them. generateCRL then
 * calls generateSignature, which builds the TBSCertList, DER-encodes it and signs it through the
 * Session, and constructCRL, which wraps the TBS part, the algorithm and the signature into the
 * final DER. The builder and the extension table stay on the instance after generation, so a
 * second generateCRL call reuses them.
 */
package cfca.sadk.x509.certificate;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.asn1.parser.ASN1Parser;
import cfca.sadk.lib.crypto.Session;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.TBSCertList;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V2TBSCertListGenerator;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import cfca.sadk.system.Mechanisms;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * X509CRL生成器,用于签发证书吊销单。
 * 
 */
public class X509CRLGenerator {

	/**
	 * 吊销原因编码:未指定
	 */
	public static final int					UNSPECIFIED				= 0;

	/**
	 * 吊销原因编码:密钥泄密
	 */
	public static final int					KEY_COMPROMISE			= 1;

	/**
	 * 吊销原因编码:CA泄密
	 */
	public static final int					CA_COMPROMISE			= 2;

	/**
	 * 吊销原因编码:从属关系发生改变
	 */
	public static final int					AFFILIATION_CHANGED		= 3;

	/**
	 * 吊销原因编码:证书被更新
	 */
	public static final int					SUPERSEDED				= 4;

	/**
	 * 吊销原因编码:操作停止
	 */
	public static final int					CESSATION_OF_OPERATION	= 5;

	/**
	 * 吊销原因编码:证书被挂起
	 */
	public static final int					CERTIFICATE_HOLD		= 6;

	// 编码7 不用

	/**
	 * 吊销原因编码:从证书吊销单中去除
	 */
	public static final int					REMOVE_FROM_CRL			= 8;

	/**
	 * 吊销原因编码:权限被撤销
	 */
	public static final int					PRIVILEGE_WITHDRAWN		= 9;

	/**
	 * 吊销原因编码:AA泄密
	 */
	public static final int					AA_COMPROMISE			= 10;

	// ====================================设置变量=======================================

	private Mechanism						mechanism				= null;

	/** CRL构建器 */
	private V2TBSCertListGenerator			tbsCRLGen				= null;

	/** 签名算法 */
	private AlgorithmIdentifier				sigAlg					= null;

	// ====================================产生变量=======================================
	/** 要签名的证书吊销单信息 */
	private TBSCertList						tbsCRL					= null;

	/** 数据签名 */
	private DERBitString					signature				= null;

	// ====================================获取变量=======================================

	private String							issuerName				= null;

	/**
	 * Kept only so generateCRL can check that a start time was set; the builder holds its own Time
	 * copy.
	 */
	private Date							thisUpdate				= null;

	/**
	 * Keyed by extension OID, so adding two extensions with the same OID keeps only the last one.
	 */
	private Hashtable						extensionSet			= null;

	public X509CRLGenerator() {
		tbsCRLGen = new V2TBSCertListGenerator();
		extensionSet = new Hashtable();
	}

	/**
	 * 添加被撤销的证书记录,吊销原因默认为0
	 * 
	 * @param serialNumber 被吊销证书的序列号16进制格式字符串
	 * @param revokeTime 吊销时间
	 */
	public void addRevokeCert(String serialNumber, Date revokeTime) {
		// The serial is read as hexadecimal, so "1A" becomes 26; non-hex text throws
		// NumberFormatException, which is not wrapped in a PKIException.
		BigInteger bigIntSN = new BigInteger(serialNumber, 16);

		tbsCRLGen.addCRLEntry(
				new ASN1Integer(bigIntSN),
				new Time(revokeTime),
				UNSPECIFIED);
	}

	/**
	 * 添加被撤销的证书记录
	 * 
	 * @param serialNumber 被吊销证书的序列号16进制格式字符串
	 * @param revokeTime 吊销时间
	 * @param revokeReason 吊销原因
	 */
	public void addRevokeCert(String serialNumber, Date revokeTime,
			int revokeReason) {
		BigInteger bigIntSN = new BigInteger(serialNumber, 16);

		tbsCRLGen.addCRLEntry(
				new ASN1Integer(bigIntSN),
				new Time(revokeTime),
				revokeReason);
	}

	/**
	 * 添加被撤销的证书记录,吊销原因默认为0
	 * 
	 * @param serialNumber 被吊销证书的序列号
	 * @param revokeTime 吊销时间
	 */
	public void addRevokeCert(BigInteger serialNumber, Date revokeTime) {
		tbsCRLGen.addCRLEntry(
				new ASN1Integer(serialNumber),
				new Time(revokeTime),
				UNSPECIFIED);
	}

	/**
	 * 添加被撤销的证书记录
	 * 
	 * @param serialNumber 被吊销证书的序列号
	 * @param revokeTime 吊销时间
	 * @param revokeReason 吊销原因
	 */
	public void addRevokeCert(BigInteger serialNumber, Date revokeTime,
			int revokeReason) {
		tbsCRLGen.addCRLEntry(
				new ASN1Integer(serialNumber),
				new Time(revokeTime),
				revokeReason);
	}

	/**
	 * 指定证书吊销单的签发者DN名称
	 * 
	 * @param issuerDN 签发者DN名称
	 */
	public void setIssuer(String issuerDN) {
		// The string is kept for the empty check in generateCRL, while the encoded issuer comes
		// from X509Name's parse of the same string.
		issuerName = issuerDN;

		X509Name x509Issuer = new X509Name(issuerDN);
		tbsCRLGen.setIssuer(x509Issuer);
	}

	/**
	 * 指定证书吊销单的（本场）有效起始时间。
	 * 
	 * @param thisUpdate 有效起始时间
	 */
	public void setThisUpdate(Date thisUpdate) {
		this.thisUpdate = thisUpdate;

		tbsCRLGen.setThisUpdate(new Time(thisUpdate));
	}

	/**
	 * 指定证书吊销单的 （下个版本）有效结束时间。
	 * 
	 * @param nextUpdate 有效结束时间
	 */
	public void setNextUpdate(Date nextUpdate) {
		// nextUpdate is optional: generateCRL does not check it, and without it the field is left
		// out of the TBS list.
		tbsCRLGen.setNextUpdate(new Time(nextUpdate));
	}

	/**
	 * 设置证书吊销单签名算法
	 * 
	 * @param signatureAlgorithm 签名算法
	 * @throws PKIException 不支持的签名算法
	 */
	public void setSignatureAlg(String signatureAlgorithm)
			throws PKIException {
		if (signatureAlgorithm == null) {
			throw new PKIException(
					PKIException.SIG_ALG_NULL,
					PKIException.SIG_ALG_NULL_DES);
		}

		// The Mechanism chosen here is what session.sign uses later, so the signing algorithm and
		// the advertised OID both come from the same name.
		mechanism = Mechanisms.signMechanismFrom(signatureAlgorithm);

		if (mechanism == null) {
			throw new PKIException(
					PKIException.NONSUPPORT_SIGALG,
					PKIException.NONSUPPORT_SIGALG_DES + ": "
							+ signatureAlgorithm);
		}

		ASN1ObjectIdentifier oid = Mechanism.getObjectIdentifier(signatureAlgorithm);

		sigAlg = new AlgorithmIdentifier(oid);

		// The same AlgorithmIdentifier goes inside the TBS list here and into the outer
		// CertificateList in constructCRL, so the two fields match.
		tbsCRLGen.setSignature(sigAlg);
	}

	/**
	 * 增加证书吊销单扩展
	 * 
	 * @param extensions 扩展列表
	 * @throws PKIException 扩展异常
	 */
	public void addExtensions(Vector extensions)
			throws PKIException {
		int size = extensions.size();

		for (int i = 0; i < size; i++) {
			Extension extension = (Extension) extensions.get(i);

			addExtension(extension);
		}
	}

	/**
	 * 增加证书吊销单扩展
	 * 
	 * @param extension 扩展
	 * @throws PKIException 设置扩展异常
	 */
	public void addExtension(Extension extension)
			throws PKIException {
		ASN1ObjectIdentifier derOID = extension.getExtnId();
		boolean critical = extension.isCritical();
		// The value must be a DEROctetString; any other ASN.1 type makes this cast throw
		// ClassCastException.
		DEROctetString derOctet = (DEROctetString) extension.getExtnValue();

		extensionSet.put(
				derOID,
				new X509Extension(critical, derOctet));
	}

	/**
	 * 生成证书吊销单
	 * 
	 * @param privateKey 签名私钥
	 * @param session 用于签名的密码会话
	 * @return 证书吊销单的DER编码数据
	 * @throws PKIException PKI异常
	 */
	public byte[] generateCRL(PrivateKey privateKey, Session session)
			throws PKIException {
		// These checks run before any encoding or signing, so a missing issuer, an empty issuer
		// string, a missing start time or a missing algorithm fails fast with its own error code.
		if ((issuerName == null) || issuerName.equals("")) { throw new PKIException(
				PKIException.ISSUER_NULL,
				PKIException.ISSUER_NULL_DES); }

		if (thisUpdate == null) { throw new PKIException(
				PKIException.THIS_UPDATE_NULL,
				PKIException.THIS_UPDATE_NULL_DES); }

		if (sigAlg == null) { throw new PKIException(
				PKIException.SIG_ALG_NULL,
				PKIException.SIG_ALG_NULL_DES); }

		// This call must come first: it fills the tbsCRL and signature fields that constructCRL
		// reads.
		generateSignature(privateKey, session);
		return constructCRL();
	}

	/**
	 * 产生签名数据
	 * 
	 * @param privateKey 签名私钥
	 * @param session 用于签名的密码会话
	 * @throws PKIException PKI异常
	 */
	private void generateSignature(PrivateKey privateKey, Session session)
			throws PKIException {
		// Extensions are attached only when at least one was added, so a CRL without extensions
		// has no crlExtensions field at all.
		if (extensionSet.size() > 0) {
			tbsCRLGen.setExtensions(new X509Extensions(extensionSet));
		}

		tbsCRL = tbsCRLGen.generateTBSCertList();

		byte[] bTBSCRL = null;
		byte[] signatureData = null;

		try {
			// These exact DER bytes are what gets signed, and constructCRL embeds the same tbsCRL
			// object, so a verifier re-encoding it gets matching input.
			bTBSCRL = ASN1Parser.parseDERObj2Bytes(tbsCRL.toASN1Primitive());
		} catch (Exception ex) {
			throw new PKIException(
					PKIException.TBSCRL_BYTES,
					PKIException.TBSCRL_BYTES_DES,
					ex);
		}

		try {
			// The session performs the signature with the mechanism from setSignatureAlg; any
			// failure inside it is rethrown as a SIGN PKIException.
			signatureData = session.sign(mechanism, privateKey, bTBSCRL);
		} catch (Exception ex) {
			throw new PKIException(PKIException.SIGN, PKIException.SIGN_DES, ex);
		}

		signature = new DERBitString(signatureData);
	}

	/**
	 * 构建证书吊销单
	 * 
	 * @return CRL 证书吊销单的DER编码数据
	 * @throws PKIException 证书编码异常
	 */
	private byte[] constructCRL()
			throws PKIException {
		// The order follows the CertificateList structure: tbsCertList, then signatureAlgorithm,
		// then signature; reordering would produce an encoding that parsers reject.
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(tbsCRL);
		v.add(sigAlg);
		v.add(signature);

		DERSequence derSeq = new DERSequence(v);

		byte[] certData = null;

		try {
			certData = ASN1Parser.parseDERObj2Bytes(derSeq.toASN1Primitive());
		} catch (Exception ex) {
			throw new PKIException(
					PKIException.CRL_BYTES,
					PKIException.CRL_BYTES_DES,
					ex);
		}

		return certData;
	}
}
