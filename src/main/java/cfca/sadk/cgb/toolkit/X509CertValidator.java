/*
 * Validates certificates against one static table of trusted certificates, keyed by subject name.
 * Callers fill the table with updateTrustCertsMap. verifyCertificate then checks the validity
 * dates, finds the issuer by the certificate's issuer name, and verifies the signature with that
 * issuer's public key through the JSOFT_LIB session. Revocation is checked separately, against a
 * CRL file named on each call. Every read or write of the table is synchronized on the map, and
 * loading a certificate whose subject is already present replaces the earlier one.
 */
package cfca.sadk.cgb.toolkit;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Certificate;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.lib.crypto.JCrypto;
import cfca.sadk.system.FileHelper;
import cfca.sadk.util.Base64;
import cfca.sadk.x509.certificate.X509CRL;
import cfca.sadk.x509.certificate.X509Cert;

/**
 * 证书验证（com.lorvatix.toolkit.X509CertValidator 转调本类）：以一张按主题名存放的信任证书表验证证书的
 * 有效期、颁发者与签名，并按 CRL 验证吊销。信任证书文件可为一张证书，或首尾相接的一串 DER 证书，
 * DER 或 Base64 编码；目录则读其中的每个文件。
 */
public final class X509CertValidator
{
	/** verifyCertificate 的结果：有效 */
	public static final int VALID = 0;
	/** 尚未生效 */
	public static final int NOT_YET_VALID = 1;
	/** 已过期 */
	public static final int EXPIRED = 2;
	/** 颁发者不在信任证书表中 */
	public static final int ISSUER_NOT_TRUSTED = 3;
	/** 颁发者公钥验证证书签名失败 */
	public static final int SIGNATURE_INVALID = 4;

	/**
	 * Only exact X500Name equality with a certificate's issuer field finds an issuer here. Two
	 * trusted certificates with the same subject leave only the one read last.
	 */
	private static final Map<X500Name, X509Cert> trustCertsMap = new HashMap<X500Name, X509Cert>();

	private X509CertValidator()
	{
	}

	/** 把每个路径（证书文件、证书链文件或目录）中的证书加入信任证书表 */
	public static void updateTrustCertsMap(ArrayList trustCertPaths) throws PKIException
	{
		// Each element must be a String, or a ClassCastException stops the loop. Paths loaded
		// before a failing path stay in the table.
		for (Object path : trustCertPaths) {
			updateTrustCertsMap((String) path);
		}
	}

	/** 把证书文件、证书链文件或目录中的证书加入信任证书表 */
	public static void updateTrustCertsMap(String trustCertPath) throws PKIException
	{
		File file = new File(trustCertPath);
		// A directory is read one level deep. The isFile check below skips its subdirectories.
		File[] files = file.isDirectory() ? file.listFiles() : new File[] {file};
		for (File f : files) {
			if (f.isFile()) {
				// Certificates go into the table one at a time. If a later file fails to parse,
				// certificates already added from earlier files remain.
				for (X509Cert cert : readCerts(f.getPath())) {
					synchronized (trustCertsMap) {
						trustCertsMap.put(cert.getSubjectX500Name(), cert);
					}
				}
			}
		}
	}

	public static void clearTrustCertsMap()
	{
		synchronized (trustCertsMap) {
			trustCertsMap.clear();
		}
	}

	/**
	 * @return VALID（0）、NOT_YET_VALID（1）、EXPIRED（2）、ISSUER_NOT_TRUSTED（3）或 SIGNATURE_INVALID（4），按此顺序检查
	 */
	public static int verifyCertificate(byte[] certBytes) throws PKIException
	{
		X509Cert cert = new X509Cert(certBytes);
		Date now = new Date();
		// Dates are checked before trust. An expired certificate from an untrusted issuer
		// therefore reports EXPIRED, not ISSUER_NOT_TRUSTED. An instant equal to notBefore or
		// notAfter passes.
		if (now.before(cert.getNotBefore())) {
			return NOT_YET_VALID;
		}
		if (now.after(cert.getNotAfter())) {
			return EXPIRED;
		}
		// Only the direct issuer must be in the table; no chain is built above it.
		X509Cert issuer = trustedIssuer(cert);
		if (issuer == null) {
			return ISSUER_NOT_TRUSTED;
		}
		return signatureHolds(cert, issuer) ? VALID : SIGNATURE_INVALID;
	}

	/** 证书签名能否由信任的颁发者公钥验证（颁发者不受信任时为 false） */
	public static boolean validateCertSignature(byte[] certBytes) throws PKIException
	{
		X509Cert cert = new X509Cert(certBytes);
		X509Cert issuer = trustedIssuer(cert);
		return issuer != null && signatureHolds(cert, issuer);
	}

	/** CRL 中没有该证书的序列号时为 true */
	public static boolean verifyCertByCRL(byte[] certBytes, String crlPath) throws PKIException
	{
		// The CRL file is parsed again on every call, and the certificate is looked up by serial
		// number.
		return !new X509CRL(crlPath).isRevoke(new X509Cert(certBytes).getSerialNumber());
	}

	private static X509Cert trustedIssuer(X509Cert cert) throws PKIException
	{
		synchronized (trustCertsMap) {
			return trustCertsMap.get(cert.getIssuerX500Name());
		}
	}

	private static boolean signatureHolds(X509Cert cert, X509Cert issuer) throws PKIException
	{
		Certificate structure = cert.getCertStructure();
		String sigAlgName = Mechanism.getSignatureAlgName(structure.getSignatureAlgorithm());
		// An algorithm this code can't name raises NONSUPPORT_SIGALG rather than returning false.
		if (Mechanism.getObjectIdentifier(sigAlgName) == null) {
			throw new PKIException(PKIException.NONSUPPORT_SIGALG, PKIException.NONSUPPORT_SIGALG_DES + ": " + sigAlgName);
		}
		// 颁发者的密钥与签名算法不是同一类（RSA 与 SM2）时，签名不可能由它作出
		if (sigAlgName.toUpperCase().endsWith("WITHRSAENCRYPTION") != "RSA".equals(issuer.getPublicKey().getAlgorithm())) {
			// Example: for sm3WithSM2Encryption with an RSA issuer key, the left side is false and
			// the right side is true, so the sides differ and the result is false.
			return false;
		}
		try {
			// The signature covers the DER encoding of the TBSCertificate, so it is re-encoded
			// here.
			byte[] tbs = structure.getTBSCertificate().getEncoded(ASN1Encoding.DER);
			// JCrypto.initialize returns at once when the device is already registered, so calling
			// it on every verification creates the session only the first time.
			JCrypto.getInstance().initialize(JCrypto.JSOFT_LIB, null);
			return JCrypto.getInstance().openSession(JCrypto.JSOFT_LIB).verify(new Mechanism(sigAlgName), issuer.getPublicKey(), tbs,
					structure.getSignature().getOctets());
		} catch (PKIException e) {
			throw e;
		} catch (Exception e) {
			throw new PKIException("certificate signature verify failure", e);
		}
	}

	/** 文件中的证书：一张或首尾相接的多张，DER 或 Base64 编码 */
	private static ArrayList<X509Cert> readCerts(String path) throws PKIException
	{
		ArrayList<X509Cert> certs = new ArrayList<X509Cert>();
		try {
			byte[] data = FileHelper.read(path);
			// A first byte of 0x30, the DER SEQUENCE tag, means raw DER. Anything else is
			// Base64-decoded first. The loop then reads top-level objects until the end of the
			// data, one certificate each.
			ASN1InputStream in = new ASN1InputStream(new ByteArrayInputStream(data[0] == 0x30 ? data : Base64.decode(data)));
			ASN1Primitive obj;
			while ((obj = in.readObject()) != null) {
				certs.add(new X509Cert(obj.getEncoded(ASN1Encoding.DER)));
			}
			in.close();
		} catch (PKIException e) {
			throw e;
		} catch (Exception e) {
			throw new PKIException("trust certificate read failure: " + path, e);
		}
		return certs;
	}
}
