/*
 * Builds an SM2 digital envelope. One random symmetric key encrypts the content with SM4, and each
 * recipient certificate's SM2 public key encrypts that key. Recipients are identified by subject
 * key identifier. envelope builds the ContentInfo from either an in-memory byte array or a file
 * stream. envelopeMessage returns its DER encoding in Base64, while envelopeFile writes the DER to
 * a file. A session argument chooses the implementation for SM2 key encryption, and a JNISoftLib
 * session also moves content encryption to the native library.
 */
package cfca.sadk.envelope.sm2;

import cfca.sadk.algorithm.common.CBCParam;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKCS7EnvelopedData;
import cfca.sadk.algorithm.common.PKCSObjectIdentifiers;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.util.RSAAndItsCloseSymAlgUtil;
import cfca.sadk.algorithm.util.SM2AndItsCloseSymAlgUtil;
import cfca.sadk.asn1.parser.ASN1Parser;
import cfca.sadk.envelope.rsa.RSAEncryptedContentInfo;
import cfca.sadk.envelope.rsa.RSAEncryptedInputStream;
import cfca.sadk.envelope.rsa.RSAEnvelopedData;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.lib.crypto.bcsoft.BCSoftLib;
import cfca.sadk.lib.crypto.jni.JNISoftLib;
import cfca.sadk.system.SM2OutputFormat;
import cfca.sadk.util.Base64;
import cfca.sadk.x509.certificate.X509Cert;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;

import java.io.File;
import java.io.FileOutputStream;

/**
 * SM2 数字信封，RSAEnvelopeUtil 的 SM2 对应：CMS（RFC 5652）ContentInfo{envelopedData, EnvelopedData}，
 * 每个接收者一个 KeyTransRecipientInfo：以证书的主题密钥标识符指名，密钥加密算法为 GM/T 0006 的 sm2Encrypt
 * （1.2.156.10197.1.301.3），内容密钥经 SM2 加密后取 GM/T 0009 的 DER 密文格式；内容以 SM4 加密
 * （SM4/CBC 的算法参数为16字节向量的 OCTET STRING，SM4/ECB 为 NULL），内容类型为 data。
 */
public class SM2EnvelopeUtil {

	public static final byte[] envelopeMessage(byte[] sourceData, String symmetricAlgorithm, X509Cert[] receiverCerts) throws Exception {
		return envelopeMessage(sourceData, symmetricAlgorithm, receiverCerts, null);
	}

	/** 返回 DER 信封的 Base64；JNISoftLib 会话时内容加密由本地库完成，SM2 加密由给定会话完成（null 时为 Java 实现） */
	public static final byte[] envelopeMessage(byte[] sourceData, String symmetricAlgorithm, X509Cert[] receiverCerts, Session session) throws Exception {
		// The result is Base64 text bytes, not raw DER as envelopeFile writes.
		return Base64.encode(ASN1Parser.parseDERObj2Bytes(envelope(sourceData, null, symmetricAlgorithm, receiverCerts, session)));
	}

	public static final void envelopeFile(String sourceFilePath, String envelopedFilePath, String symmetricAlgorithm, X509Cert[] receiverCerts) throws Exception {
		envelopeFile(sourceFilePath, envelopedFilePath, symmetricAlgorithm, receiverCerts, null);
	}

	/** 文件信封以 DER 写入 envelopedFilePath */
	public static final void envelopeFile(String sourceFilePath, String envelopedFilePath, String symmetricAlgorithm, X509Cert[] receiverCerts, Session session) throws Exception {
		// The whole envelope, including the ciphertext, is built in memory before the output file
		// is opened. A failure here therefore creates no output file.
		ContentInfo ci = envelope(null, new File(sourceFilePath), symmetricAlgorithm, receiverCerts, session);
		DEROutputStream dos = new DEROutputStream(new FileOutputStream(envelopedFilePath));
		try {
			dos.writeObject(ci);
		} finally {
			dos.close();
		}
	}

	/** 内容取自 sourceData，为 null 时取自 sourceFile */
	private static ContentInfo envelope(byte[] sourceData, File sourceFile, String symmetricAlgorithm, X509Cert[] receiverCerts, Session session) throws Exception {
		ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) PKCS7EnvelopedData.MECH_OID.get(symmetricAlgorithm);
		// The algorithm must both have an OID in MECH_OID and start with SM4. Any other algorithm
		// is rejected before a key is generated.
		if (oid == null || !symmetricAlgorithm.startsWith("SM4")) {
			throw new PKIException("can not support this symetric algorithm:" + symmetricAlgorithm);
		}
		// One key is shared by all recipients; each gets it encrypted under its own public key.
		byte[] key = RSAAndItsCloseSymAlgUtil.generateSecretKey(symmetricAlgorithm);

		Mechanism contentEncryptionAlg = new Mechanism(symmetricAlgorithm);
		// ECB keeps NULL parameters. For CBC, the block below replaces both the mechanism and the
		// parameters with a fresh IV.
		AlgorithmIdentifier algId = new AlgorithmIdentifier(oid, DERNull.INSTANCE);
		if (symmetricAlgorithm.indexOf("CBC") != -1) {
			byte[] iv = SM2AndItsCloseSymAlgUtil.generateIV();
			contentEncryptionAlg = new Mechanism(symmetricAlgorithm, new CBCParam(iv));
			algId = new AlgorithmIdentifier(oid, new DEROctetString(iv));
		}

		// With no session, SM2 key encryption uses a new BCSoftLib.
		Session sm2Session = session != null ? session : new BCSoftLib();
		ASN1EncodableVector recipientInfos = new ASN1EncodableVector();
		for (int i = 0; i < receiverCerts.length; i++) {
			SubjectKeyIdentifier sid = receiverCerts[i].getSubjectKeyIdentifier();
			// One recipient without a subject key identifier aborts the whole envelope.
			if (sid == null) {
				throw new PKIException("the cert has no extension data with SubjectKeyIdentifier,can not create envelope data");
			}
			// The session returns raw C1||C3||C2, which is converted to the DER ciphertext format
			// stored in the recipient info.
			byte[] encryptedKey = SM2OutputFormat.sm2FormatEncryptedRAWBytes(sm2Session.encrypt(new Mechanism("SM2"), receiverCerts[i].getPublicKey(), key));
			recipientInfos.add(new RecipientInfo(new KeyTransRecipientInfo(new RecipientIdentifier(new DEROctetString(sid.getKeyIdentifier())),
					new AlgorithmIdentifier(PKCSObjectIdentifiers.sm2Encrypt), new DEROctetString(encryptedKey))));
		}

		// Only a JNISoftLib session switches content encryption to native code. A null or
		// BCSoftLib session keeps it in Java.
		boolean useJNI = session instanceof JNISoftLib;
		EncryptedContentInfo eci;
		if (sourceData != null) {
			byte[] encryptedData = SM2AndItsCloseSymAlgUtil.crypto(useJNI, true, key, sourceData, contentEncryptionAlg);
			eci = new EncryptedContentInfo(PKCSObjectIdentifiers.data, algId, new DEROctetString(encryptedData));
		} else {
			// The file stream is opened here, read in full and closed by RSAEncryptedContentInfo.
			eci = new RSAEncryptedContentInfo(PKCSObjectIdentifiers.data, algId, new RSAEncryptedInputStream(useJNI, sourceFile, key, contentEncryptionAlg));
		}
		// No originator info and no unprotected attributes are written.
		return new ContentInfo(PKCSObjectIdentifiers.envelopedData, new RSAEnvelopedData(null, new DERSet(recipientInfos), eci, null));
	}
}
