/*
 * Holds at most one RSA and one SM2 private key with their certificates, loaded together by
 * initCertAppContext, and uses one Session opened at construction for all crypto work. Signing
 * picks a mechanism, then the matching key and certificate, and returns Base64 PKCS#7.
 * Verification loads DER or Base64 PKCS#7 into a fresh PKCS7SignedData each time. Envelopes are
 * built for a given certificate and opened by trying the loaded SM2 key, then the RSA key.
 */
package cfca.sadk.cgb.toolkit;

import java.io.UnsupportedEncodingException;
import java.security.PrivateKey;
import java.util.Arrays;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKCS7SignedData;
import cfca.sadk.algorithm.common.PKCSObjectIdentifiers;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.asn1.pkcs.PKCS12;
import cfca.sadk.asn1.pkcs.PKCS12_SM2;
import cfca.sadk.lib.crypto.JCrypto;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.system.FileHelper;
import cfca.sadk.system.Mechanisms;
import cfca.sadk.util.Base64;
import cfca.sadk.util.EnvelopeUtil;
import cfca.sadk.x509.certificate.X509Cert;

/**
 * 签名工具箱的核心（com.lorvatix.toolkit.Castle 转调本类）：持有 RSA（PFX 文件）与 SM2（SM2 密钥文件）的私钥和证书，
 * 做 Base64 编码的 PKCS#7 签名（带原文或不带原文）、验签，以及数字信封的生成与解开。消息按 UTF-8 编码。
 */
public class Castle
{
	/** SM2 签名只对原文的 SM3 杂凑（不含 Z 值） */
	private static boolean compatibleSM2WithoutZ = false;

	private final Session session;

	private PrivateKey rsaPrivateKey;
	private X509Cert rsaCert;
	private PrivateKey sm2PrivateKey;
	private X509Cert sm2Cert;

	/**
	 * Static, so it changes the behaviour of every Castle instance. Each later sign and load
	 * copies the current value into its PKCS7SignedData.
	 */
	public static void setCompatibleSM2WithoutZ(boolean compatible)
	{
		compatibleSM2WithoutZ = compatible;
	}

	public Castle() throws PKIException
	{
		this(JCrypto.JSOFT_LIB);
	}

	public Castle(String deviceName) throws PKIException
	{
		// The device must be initialised before a session can be opened on it.
		JCrypto.getInstance().initialize(deviceName, null);
		this.session = JCrypto.getInstance().openSession(deviceName);
	}

	/** 载入 RSA 的 PFX 文件与 SM2 密钥文件；路径为 null 的一方不载入，两方都没有时为异常 */
	public void initCertAppContext(String pfxFilePath, String pfxFilePassword, String sm2FilePath, String sm2FilePassword) throws PKIException
	{
		if (pfxFilePath == null && sm2FilePath == null) {
			throw new PKIException("neither PFX nor SM2 file given");
		}
		// Keys go into locals first, and the fields are set only after both files load, so a
		// failure leaves the previous keys in place. A null path clears that side's key and
		// certificate.
		PrivateKey rsaKey = null, sm2Key = null;
		X509Cert rsa = null, sm2 = null;
		try {
			if (pfxFilePath != null) {
				PKCS12 pfx = new PKCS12();
				pfx.load(FileHelper.read(pfxFilePath));
				// A null password with a non-null path fails here and is reported as a loading
				// failure.
				pfx.decrypt(pfxFilePassword.toCharArray());
				rsaKey = pfx.getPrivateKey();
				// The first certificate of the chain is the one paired with the key.
				rsa = pfx.getCerts()[0];
			}
			if (sm2FilePath != null) {
				PKCS12_SM2 sm2File = new PKCS12_SM2();
				sm2File.load(FileHelper.read(sm2FilePath));
				sm2File.decrypt(sm2FilePassword);
				sm2Key = sm2File.getPrivateKey();
				sm2 = sm2File.getPublicCert()[0];
			}
		} catch (Exception e) {
			throw new PKIException("key file loading failure", e);
		}
		this.rsaPrivateKey = rsaKey;
		this.rsaCert = rsa;
		this.sm2PrivateKey = sm2Key;
		this.sm2Cert = sm2;
	}

	public String signData(String srcMessage) throws PKIException
	{
		// attach true embeds the message in the signature; the Detached variants leave it out.
		return sign(null, utf8(srcMessage), true);
	}

	public String signData(String signAlg, String srcMessage) throws PKIException
	{
		return sign(signAlg, utf8(srcMessage), true);
	}

	public String signDataDetached(String srcMessage) throws PKIException
	{
		return sign(null, utf8(srcMessage), false);
	}

	public String signDataDetached(String signAlg, String srcMessage) throws PKIException
	{
		return sign(signAlg, utf8(srcMessage), false);
	}

	public String signFile(String srcFilePath) throws PKIException
	{
		// The whole file is read into memory before signing.
		return sign(null, read(srcFilePath), true);
	}

	public String signFile(String signAlg, String srcFilePath) throws PKIException
	{
		return sign(signAlg, read(srcFilePath), true);
	}

	public String signFileDetached(String srcFilePath) throws PKIException
	{
		return sign(null, read(srcFilePath), false);
	}

	public String signFileDetached(String signAlg, String srcFilePath) throws PKIException
	{
		return sign(signAlg, read(srcFilePath), false);
	}

	/** 签名者证书（DER） */
	public byte[] getCertificate(String signedMessage) throws PKIException
	{
		// Base64 text is plain ASCII, so the platform charset used by getBytes does not change it.
		return load(signedMessage.getBytes()).getSignerX509Cert().getEncoded();
	}

	/** 带原文的签名成立时返回原文，否则为异常 */
	public String verifySignedData(String signedMessage) throws PKIException
	{
		PKCS7SignedData p7 = load(signedMessage.getBytes());
		// A signature that does not hold throws here instead of returning false, unlike the
		// boolean verifiers below.
		if (!p7.verifyP7SignedDataAttach()) {
			throw new PKIException("signature verify failure");
		}
		try {
			return new String(p7.getSourceData(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new PKIException("UTF-8", e);
		}
	}

	public boolean verifyDetachedSignedData(String signedMessage, String srcMessage) throws PKIException
	{
		return load(signedMessage.getBytes()).verifyP7SignedData(utf8(srcMessage));
	}

	/** 签名成立，且签名者证书通过 X509CertValidator.verifyCertificate */
	public boolean verifyDetachedSignedDataAU(String signedMessage, String srcMessage) throws PKIException
	{
		PKCS7SignedData p7 = load(signedMessage.getBytes());
		// The certificate check runs only after the signature holds, and passes only on the VALID
		// result.
		return p7.verifyP7SignedData(utf8(srcMessage))
				&& X509CertValidator.verifyCertificate(p7.getSignerX509Cert().getEncoded()) == X509CertValidator.VALID;
	}

	/** 第一个文件中的带原文签名（Base64 或 DER）成立，且原文即第二个文件的内容 */
	public boolean verifySignedFile(String signedFilePath, String srcFilePath) throws PKIException
	{
		PKCS7SignedData p7 = load(read(signedFilePath));
		// Besides a holding signature, the embedded content must match the file byte for byte.
		return p7.verifyP7SignedDataAttach() && Arrays.equals(p7.getSourceData(), read(srcFilePath));
	}

	public boolean verifyDetachedSignedFile(String signedResult, String srcFilePath) throws PKIException
	{
		return load(signedResult.getBytes()).verifyP7SignedData(read(srcFilePath));
	}

	/** 用证书为接收者生成 Base64 编码的数字信封 */
	public String generateEnvelope(String srcMessage, String encryptAlg, byte[] certBytes) throws PKIException
	{
		return new String(EnvelopeUtil.envelopeMessage(utf8(srcMessage), encryptAlg, new X509Cert[] {new X509Cert(certBytes)}, session));
	}

	/** 用信封所为之生成的已载入私钥解开数字信封 */
	public String decodeEnvelope(String envelopedMessage) throws PKIException
	{
		byte[] envelope = envelopedMessage.getBytes();
		// SM2 is tried before RSA, and the two arrays stay index-aligned. With only an RSA file
		// loaded, for example, index 0 is skipped for its null key, and index 1 is used if its
		// certificate is a recipient.
		PrivateKey[] keys = {sm2PrivateKey, rsaPrivateKey};
		X509Cert[] certs = {sm2Cert, rsaCert};
		for (int i = 0; i < keys.length; i++) {
			if (keys[i] != null && EnvelopeUtil.isRecipient(certs[i], envelope)) {
				try {
					return new String(EnvelopeUtil.openEvelopedMessage(envelope, keys[i], certs[i], session), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					throw new PKIException("UTF-8", e);
				}
			}
		}
		throw new PKIException("no loaded key is a recipient of the envelope");
	}

	/** 按算法名选私钥签名；无算法名时载入了 SM2 私钥用 SM3withSM2，否则用 SHA256withRSA */
	private String sign(String signAlg, byte[] data, boolean attach) throws PKIException
	{
		// Without an algorithm name, a loaded SM2 key wins even when an RSA key is loaded too;
		// with only RSA loaded, SHA256withRSA is used. An unrecognised name gives null and is
		// rejected below.
		Mechanism mechanism = signAlg == null ? (sm2PrivateKey != null ? Mechanisms.M_SM3_SM2 : Mechanisms.M_SHA256_RSA)
				: Mechanisms.signMechanismFrom(signAlg);
		if (mechanism == null) {
			throw new PKIException(PKIException.NONSUPPORT_SIGALG, PKIException.NONSUPPORT_SIGALG_DES + ": " + signAlg);
		}
		// The key follows the mechanism's OID: only sm3WithSM2Encryption uses the SM2 key, and
		// every other mechanism uses the RSA key.
		boolean sm2 = PKCSObjectIdentifiers.sm3WithSM2Encryption.equals(Mechanism.getObjectIdentifier(mechanism.getMechanismType()));
		PrivateKey key = sm2 ? sm2PrivateKey : rsaPrivateKey;
		if (key == null) {
			throw new PKIException("no " + (sm2 ? "SM2" : "RSA") + " key loaded");
		}
		PKCS7SignedData p7 = new PKCS7SignedData(session);
		p7.setSM2WithoutZ(compatibleSM2WithoutZ);
		return Base64.toBase64String(p7.signP7SignedData(attach, data, mechanism, key, sm2 ? sm2Cert : rsaCert));
	}

	/** 载入 Base64 或 DER 编码的 PKCS#7 签名 */
	private PKCS7SignedData load(byte[] signed) throws PKIException
	{
		byte[] der;
		try {
			// 0x30 is the SEQUENCE tag that opens DER. Other input, including an empty array, goes
			// to the Base64 decoder, whose runtime failures are wrapped.
			der = signed.length > 0 && signed[0] == 0x30 ? signed : Base64.decode(signed);
		} catch (RuntimeException e) {
			throw new PKIException("PKCS7 SignedData Base64 decode failure", e);
		}
		PKCS7SignedData p7 = new PKCS7SignedData(session);
		p7.setSM2WithoutZ(compatibleSM2WithoutZ);
		// Parse errors from loadDERData propagate as it throws them.
		p7.loadDERData(der);
		return p7;
	}

	private static byte[] utf8(String message) throws PKIException
	{
		try {
			return message.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new PKIException("UTF-8", e);
		}
	}

	private static byte[] read(String path) throws PKIException
	{
		try {
			return FileHelper.read(path);
		} catch (Exception e) {
			throw new PKIException("file read failure: " + path, e);
		}
	}
}
