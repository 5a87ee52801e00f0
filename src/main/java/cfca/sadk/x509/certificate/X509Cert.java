/*
 * Every constructor ends up in the byte-array constructor, which decodes BouncyCastle's
 * Certificate structure; all getters then read from that single final field. File and stream input
 * are read fully into memory first. getPublicKey picks between the kit's SM2 key and a JCA RSA key
 * by the key's algorithm identifier. Every decode failure is reported as PKIException.
 */
package cfca.sadk.x509.certificate;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.util.Base64;

/**
 * X.509证书：由文件、DER 或 Base64 编码的字节、输入流构造。
 */
public class X509Cert
{
	/**
	 * Decoded once at construction and never replaced; every getter reads from it.
	 */
	private final Certificate certStructure;

	public X509Cert(String certFilePath) throws PKIException
	{
		this(readFile(certFilePath));
	}

	public X509Cert(InputStream in) throws PKIException
	{
		this(readAll(in));
	}

	/** DER 或 Base64 文本 */
	public X509Cert(byte[] data) throws PKIException
	{
		try {
			// A first byte of 0x30 is the DER SEQUENCE tag, so that input is parsed as is; any
			// other input is treated as Base64 text. An empty array fails on data[0] and, like bad
			// Base64, ends up as PKIException.
			byte[] der = data[0] == 0x30 ? data : Base64.decode(data);
			this.certStructure = Certificate.getInstance(der);
		} catch (Exception e) {
			throw new PKIException(PKIException.CERT_BYTES, "X509Cert Decoded Failure", e);
		}
	}

	private static byte[] readFile(String path) throws PKIException
	{
		try {
			// Only opening the file can raise IOException here, because readAll reports its own
			// read errors.
			return readAll(new FileInputStream(path));
		} catch (IOException e) {
			throw new PKIException("X509Cert read failure: " + path, e);
		}
	}

	private static byte[] readAll(InputStream in) throws PKIException
	{
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			// The stream is closed after a complete read, so a caller of the InputStream
			// constructor cannot use the stream afterwards.
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			throw new PKIException("X509Cert read failure", e);
		}
	}

	public Certificate getCertStructure()
	{
		return certStructure;
	}

	public byte[] getEncoded() throws PKIException
	{
		try {
			return certStructure.getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			throw new PKIException(PKIException.CERT_BYTES, PKIException.CERT_BYTES_DES, e);
		}
	}

	/** SM2证书给出 SM2PublicKey，其余为 RSA 公钥 */
	public PublicKey getPublicKey() throws PKIException
	{
		SubjectPublicKeyInfo info = certStructure.getSubjectPublicKeyInfo();
		try {
			if (isSM2Key(info)) {
				// The octets of the subject key bit string, that is the encoded curve point, are
				// passed to SM2PublicKey.
				return new SM2PublicKey(info.getPublicKeyData().getOctets());
			}
			// Non-SM2 keys are encoded again as a whole SubjectPublicKeyInfo, the form
			// X509EncodedKeySpec expects. A key of any other algorithm, for example EC on another
			// curve, makes the RSA KeyFactory throw and ends up as PKIException.
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(info.getEncoded(ASN1Encoding.DER)));
		} catch (Exception e) {
			throw new PKIException(PKIException.KEY_SPKI, PKIException.KEY_SPKI_DES, e);
		}
	}

	/** 公钥算法为 SM2（算法或曲线参数为 sm2p256v1） */
	static boolean isSM2Key(SubjectPublicKeyInfo info)
	{
		// Matches either the algorithm OID itself or an OID in the parameters, as with
		// id-ecPublicKey carrying sm2p256v1 parameters; parameters that are not that OID do not
		// match.
		return GMObjectIdentifiers.sm2p256v1.equals(info.getAlgorithm().getAlgorithm())
				|| GMObjectIdentifiers.sm2p256v1.equals(info.getAlgorithm().getParameters());
	}

	public X500Name getIssuerX500Name() throws PKIException
	{
		return certStructure.getIssuer();
	}

	public X500Name getSubjectX500Name()
	{
		return certStructure.getSubject();
	}

	public BigInteger getSerialNumber()
	{
		return certStructure.getSerialNumber().getValue();
	}

	public Date getNotBefore()
	{
		return certStructure.getStartDate().getDate();
	}

	public Date getNotAfter()
	{
		return certStructure.getEndDate().getDate();
	}

	/** 主题密钥标识符扩展，无此扩展时为null */
	public SubjectKeyIdentifier getSubjectKeyIdentifier()
	{
		Extensions extensions = certStructure.getTBSCertificate().getExtensions();
		// Certificates without an extensions field give null here rather than failing.
		return extensions == null ? null : SubjectKeyIdentifier.fromExtensions(extensions);
	}
}
