package cfca.sadk.x509.certificate;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.util.SM2OIDUtil;
import cfca.sadk.asn1.parser.ASN1Parser;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameStyle;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.TBSCertList;
import org.bouncycastle.asn1.x509.Time;
import cfca.sadk.signature.rsa.RSASignUtil;
import cfca.sadk.signature.sm2.SM2SignUtil;
import cfca.sadk.system.Mechanisms;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.PublicKey;
import java.util.Date;

/**
 * X.509 v2 的证书吊销单元,对应模版
 * <p>
 * <pre>
 * <span style="color:red;">
 * CertificateList  ::=  SEQUENCE  {
 *     tbsCertList          TBSCertList,
 *     signatureAlgorithm   AlgorithmIdentifier,
 *     signature            BIT STRING  }
 *
 * TBSCertList  ::=  SEQUENCE  {
 *     version                 Version OPTIONAL, -- if present, MUST be v2
 *     signature               AlgorithmIdentifier,
 *     issuer                  Name,
 *     thisUpdate              Time,
 *     nextUpdate              Time OPTIONAL,
 *     revokedCertificates     SEQUENCE OF SEQUENCE  {
 *        userCertificate         CertificateSerialNumber,
 *        revocationDate          Time,
 *        crlEntryExtensions      Extensions OPTIONAL
 *                                  -- if present, MUST be v2
 *                             }  OPTIONAL,
 *     crlExtensions           [0]  EXPLICIT Extensions OPTIONAL
 *                                  -- if present, MUST be v2  }
 * </span>
 * </pre>
 * </p>
 * 注意:
 * <p>
 * 证书吊销单元的每个版本均用规定的字段表示。"version"字段必须为v2(==1),除非扩展字段存在。该字段一般描述了处理的格式(如果使用了扩展)。
 * </p>
 * 例如: <code>
 * X509CRL crlObj = new X509CRL("E:/downloads/OCAScls.crl");<br><br>
 * System.out.println("CRL签发者:"+crlObj.getIssuer()); <br>
 * System.out.println("有效起始日期:" + crlObj.getThisUpdate());<br>
 * System.out.println("有效结束日期:" + crlObj.getNextUpdate());<br>
 * System.out.println("签名算法:" + crlObj.getSignatureAlgName());<br>
 * System.out.println("签名:" + CFCAUtil.base64Encode(crlObj.getSignature()));<br><br>
 * 
 * boolean tag = crlObj.isRevoke("20090703281111");<br>
 * System.out.println("是否被吊销？" + (tag==true?"yes":"No"));<br><br>
 * 
 * boolean crlValid = crlObj.verify(KeyUtil.getPublicKey("E:/downloads/OCASroot.cer"));<br>
 * System.out.println("吊销列表是否可信？" + (crlValid==true?"yes":"No"));<br><br>
 * 
 * String path = "E:/downloads/OCAScls.crl";<br>
 * String cerPath = "E:/downloads/OCASroot.cer";<br>
 * boolean isvalid = X509CRL.verify(path,cerPath);
 * </code> (注：请提供可用有效的证书和CRL)
 * 
 */
public class X509CRL {

	/** 这张证书吊销单 */
	private CertificateList	certList		= null;

	/** 证书吊销单中包含的所有吊销证书列表 */
	private TBSCertList.CRLEntry[]	crlEntries	= null;

	/**
	 * 从证书吊销单的DER编码初始化一个CRL对象。证书吊销单定义于标准X509中,这个结构实现了第二版本的规范。
	 * 
	 * @param derCRL 证书吊销单的DER编码
	 * @throws PKIException CRL解码异常
	 */
	public X509CRL(byte[] derCRL)
			throws PKIException {
		// Any failure while decoding, including an Error, is reported as PKIException INIT_CRL.
		// The Throwable branch does not attach the cause.
		ASN1InputStream dis = null;
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(derCRL);
			dis = new ASN1InputStream(bis);

			// Only the first ASN.1 object is read, so trailing bytes are ignored. A top-level
			// object that is not a SEQUENCE fails the cast and ends up as INIT_CRL.
			ASN1Sequence seq = (ASN1Sequence) dis.readObject();
			certList = CertificateList.getInstance(seq);
			// This may be null when the list has no revokedCertificates. isRevoke treats a null
			// array as an empty list.
			crlEntries = certList.getTBSCertList().getRevokedCertificates();
		} catch (Exception ex) {
			throw new PKIException(
					PKIException.INIT_CRL,
					PKIException.INIT_CRL_DES,
					ex);
		} catch (Throwable th) {
			throw new PKIException(
					PKIException.INIT_CRL,
					PKIException.INIT_CRL_DES);
		} finally {
			try {
				if (dis != null) {
					dis.close();
				}
			} catch (Exception e) {
				// A close failure is reported even after a successful parse. Being thrown from
				// finally, it also replaces any exception already raised above.
				throw new PKIException("X509CRL Decoded Failure", e);
			}
		}
	}

	/**
	 * 通过证书吊销单对象初始化一个CRL对象。这是一个标准的X509证书吊销单结构(version 2)。
	 * 
	 * @param certList 证书吊销单结构对象
	 */
	public X509CRL(CertificateList certList) {
		// There is no null check, so a null certList fails here with NullPointerException.
		this.certList = certList;
		crlEntries = certList.getTBSCertList().getRevokedCertificates();
	}

	/**
	 * 通过证书吊销单文件名来初始化一个CRL对象。这是一个标准的 X509证书吊销单(version 2)。
	 * 
	 * @param crlFilePath 证书吊销单文件名
	 * @throws PKIException CRL解码异常
	 */
	public X509CRL(String crlFilePath)
			throws PKIException {
		FileInputStream fis = null;
		ASN1InputStream dis = null;
		try {
			// Both streams are closed in finally, and close errors are ignored.
			fis = new FileInputStream(crlFilePath);
			dis = new ASN1InputStream(fis);

			ASN1Sequence seq = (ASN1Sequence) dis.readObject();
			certList = CertificateList.getInstance(seq);
			crlEntries = certList.getTBSCertList().getRevokedCertificates();
		} catch (Exception ex) {
			throw new PKIException(
					PKIException.INIT_CRL,
					PKIException.INIT_CRL_DES,
					ex);
		} catch (Throwable th) {
			throw new PKIException(
					PKIException.INIT_CRL,
					PKIException.INIT_CRL_DES);
		} finally {
			try {
				if (dis != null) {
					dis.close();
				}
			} catch (Exception e) {
			}

			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 通过证书吊销单文件流来初始化一个CRL对象。这是一个标准的X509证书吊销单(version 2)。
	 * 
	 * @param crlInputStream 证书吊销单文件流
	 * @throws PKIException CRL解码异常
	 */
	public X509CRL(InputStream crlInputStream)
			throws PKIException {
		ASN1InputStream dis = null;
		try {
			dis = new ASN1InputStream(crlInputStream);

			ASN1Sequence seq = (ASN1Sequence) dis.readObject();
			certList = CertificateList.getInstance(seq);
			crlEntries = certList.getTBSCertList().getRevokedCertificates();

			// The caller's stream is closed here, and again through dis in finally, so callers
			// cannot reuse it.
			crlInputStream.close();
		} catch (Exception ex) {
			throw new PKIException(
					PKIException.INIT_CRL,
					PKIException.INIT_CRL_DES,
					ex);
		} catch (Throwable th) {
			throw new PKIException(
					PKIException.INIT_CRL,
					PKIException.INIT_CRL_DES);
		} finally {
			try {
				if (dis != null) {
					dis.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 获取CertificateList对象,该对象定义于标准。
	 * 
	 * @return CertificateList对象
	 */
	public CertificateList getCertificateList() {
		return certList;
	}

	/**
	 * 获取证书吊销单中数据结构的定义--编码。 这是证书吊销单中的编码数据。
	 * 
	 * @return 证书吊销单编码结构定义
	 * @throws PKIException CRL编码异常
	 */
	public byte[] getEncoded()
			throws PKIException {
		byte[] encoded = null;

		try {
			encoded = ASN1Parser.parseDERObj2Bytes(certList);
		} catch (Exception ex) {
			throw new PKIException(
					PKIException.ENCODED_CRL,
					PKIException.ENCODED_CRL_DES,
					ex);
		}

		return encoded;
	}

	/**
	 * 获取证书吊销单中 签发者DN的标识。这等同于证书中的签发者DN名称。
	 * 
	 * @return CRL 签发者 DN
	 */
	public String getIssuer() {
		X500Name x500IssuerName = certList.getIssuer();
		// This always renders with CFCAStyle. Use getIssuer(X500NameStyle) to choose another
		// style.
		X500Name cfca_issuer = new X500Name(CFCAStyle.INSTANCE, x500IssuerName);
		return cfca_issuer.toString();
	}

	public String getIssuer(X500NameStyle style) {
		X500Name x500IssuerName = certList.getIssuer();
		X500Name cfca_issuer = new X500Name(style, x500IssuerName);
		return cfca_issuer.toString();
	}

	/**
	 * 获取证书吊销单的（本场）有效起始时间。
	 * 
	 * @return CRL 有效的起始时间
	 */
	public Date getThisUpdate() {
		Time thisUpdate = certList.getThisUpdate();

		return thisUpdate.getDate();
	}

	/**
	 * 获取证书吊销单的 （下个版本）有效结束时间。
	 * 
	 * @return CRL 有效的结束时间
	 */
	public Date getNextUpdate() {
		Time nextUpdate = certList.getNextUpdate();

		// nextUpdate is OPTIONAL in TBSCertList, so callers must handle null.
		if (nextUpdate == null)
			return null;

		return nextUpdate.getDate();
	}

	/**
	 * 获取CRL签名。 这个签名由CA使用CA的私钥和签名算法产生。
	 * 
	 * @return CRL 签名
	 */
	public byte[] getSignature() {
		DERBitString derBit = certList.getSignature();

		return derBit.getBytes();
	}

	/**
	 * 判断证书是否已被吊销,通过比较证书序列号。 如果证书序列号在吊销列表中，则函数返回真,否则 返回False。
	 * 
	 * @param serialNumber 要被比较的证书序列号
	 * @return true or false
	 */
	public boolean isRevoke(String serialNumber) {
		if (crlEntries == null) {
			return false;
		}

		// The string is parsed as hex: "1A" and "001A" both give 26. Non-hex text throws
		// NumberFormatException and is not caught here.
		BigInteger sn = new BigInteger(serialNumber, 16);

		// This is a linear scan over all entries for every lookup.
		for (int i = 0; i < crlEntries.length; i++) {
			BigInteger tmpSN = crlEntries[i].getUserCertificate().getValue();

			if (sn.equals(tmpSN)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 判断证书是否已被吊销,通过比较证书序列号。 如果证书序列号在吊销列表中，则函数返回真,否则 返回False。
	 * 
	 * @param serialNumber 要被比较的证书序列号
	 * @return true or false
	 */
	public boolean isRevoke(BigInteger serialNumber) {
		if (crlEntries == null) {
			return false;
		}

		for (int i = 0; i < crlEntries.length; i++) {
			BigInteger tmpSN = crlEntries[i].getUserCertificate().getValue();

			// A null serialNumber throws only when at least one entry exists.
			if (serialNumber.equals(tmpSN)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 校验CRL。将CRL中的签名,采用指定的签名公钥验证。
	 * 
	 * @param publicKey 用于验证CRL中签名的签名公钥
	 * @return 正确返回true， 错误或失败返回false.
	 * @throws PKIException 实例初始化异常
	 */
	public boolean verify(PublicKey publicKey)
			throws PKIException {
		ASN1ObjectIdentifier oid = certList.getSignatureAlgorithm()
											.getAlgorithm();

		// For SM3withSM2 a non-SM2 key yields false rather than an exception. The second argument
		// to SM2SignUtil is passed as null.
		if (SM2OIDUtil.isSm3WithSM2Encryption(oid)) {
			if (!"SM2".equalsIgnoreCase(publicKey.getAlgorithm())) { return false; }

			return SM2SignUtil.verify(
					getTBSCertList(),
					null,
					getSignature(),
					publicKey);
		}

		// Every other OID must map to a digest name. An unmapped OID throws NONSUPPORT_SIGALG
		// instead of returning false.
		String digestAlgorithm = Mechanisms.getDigestAlgorithmName(oid);
		if (digestAlgorithm == null) {
			throw new PKIException(
					PKIException.NONSUPPORT_SIGALG,
					PKIException.NONSUPPORT_SIGALG_DES + ":" + oid.getId());
		}

		// The signature is checked over the DER re-encoding of tbsCertList from getTBSCertList,
		// not over the originally read bytes.
		return RSASignUtil.verifySign(
				digestAlgorithm,
				publicKey,
				getTBSCertList(),
				getSignature());
	}

	/**
	 * 验证CRL是否有效。
	 * 
	 * @param crlPath CA发布CRL文件的路径
	 * @param certPath CA发布CRL公钥的路径
	 * @return 有效:true 无效:false
	 * @throws FileNotFoundException 证书or吊销列表文件不存在,读取一个文件时发生错误
	 * @throws IOException 证书or吊销列表文件包含错误
	 * @throws PKIException 证书or吊销列表文件包含错误
	 */
	public static boolean verify(String crlPath, String certPath)
			throws FileNotFoundException, IOException, PKIException {
		// An empty or null CRL path gives false. certPath is not checked and fails when opened.
		if ((crlPath == null) || ("".equals(crlPath))) { return false; }

		boolean result = false;
		try {
			// The X509CRL(InputStream) constructor already closes fisCRL, so this close is a
			// second one.
			FileInputStream fisCRL = new FileInputStream(crlPath);
			X509CRL crl = new X509CRL(fisCRL);
			fisCRL.close();

			FileInputStream fisCert = new FileInputStream(certPath);
			X509Cert cert = new X509Cert(fisCert);
			fisCert.close();

			// The result is also false when the certificate key does not match the CRL's SM2
			// algorithm.
			result = crl.verify(cert.getPublicKey());
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (PKIException e) {
			throw e;
		}

		return result;
	}

	/**
	 * 获取签名算法.
	 * 
	 * @return 签名算法
	 */
	public String getSignatureAlgName() {
		return Mechanism.getSignatureAlgName(certList.getSignatureAlgorithm());
	}

	/**
	 * 获取OID标识的签名算法.
	 * 
	 * @return OID标识的签名算法
	 */
	public String getSignatureAlgOID() {
		return certList.getSignatureAlgorithm().getAlgorithm().getId();
	}

	/**
	 * 获取吊销信息(TBSCertList)的DER编码。
	 * 
	 * @return TBSCertList的DER编码
	 * @throws PKIException 编码异常
	 */
	public byte[] getTBSCertList()
			throws PKIException {
		byte[] bTBSCertList = null;

		try {
			// The TBSCertList is re-encoded as DER; these bytes are what verify checks the
			// signature against.
			bTBSCertList = ASN1Parser.parseDERObj2Bytes(
					certList.getTBSCertList().toASN1Primitive());
		} catch (Exception e) {
			throw new PKIException(
					PKIException.TBSCRL_BYTES,
					PKIException.TBSCRL_BYTES_DES,
					e);
		}
		return bTBSCertList;
	}

	/**
	 * @see Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hash and equality depend only on certList. crlEntries is derived from it.
		result = prime * result + ((certList == null)
				? 0
				: certList.hashCode());
		return result;
	}

	/**
	 * @see Object#equals(Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) { return true; }
		if (obj == null) { return false; }
		if (getClass() != obj.getClass()) { return false; }
		X509CRL other = (X509CRL) obj;
		if (certList == null) {
			if (other.certList != null) { return false; }
		} else if (!certList.equals(other.certList)) { return false; }
		return true;
	}

}
