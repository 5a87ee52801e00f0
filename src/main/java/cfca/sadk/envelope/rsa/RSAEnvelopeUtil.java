/*
 * Builds CMS enveloped data for one or more RSA certificate holders. A fresh symmetric key
 * encrypts the content, and that key is RSA-encrypted once per recipient certificate into a
 * KeyTransRecipientInfo identified by the certificate's subject key identifier. envelopeMessage
 * does this in memory and returns the DER encoding as Base64, while envelopeFile writes the DER
 * structure straight to a target file. A JNISoftLib session moves both key wrapping and content
 * encryption onto the JNI path, and a null or any other session uses the Java path.
 */
package cfca.sadk.envelope.rsa;

import cfca.sadk.algorithm.common.CBCParam;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKCS7EnvelopedData;
import cfca.sadk.algorithm.common.PKCSObjectIdentifiers;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.util.RSAAndItsCloseSymAlgUtil;
import cfca.sadk.asn1.parser.ASN1Parser;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.lib.crypto.jni.JNISoftLib;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.BEROctetString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cms.CMSEnvelopedData;
import cfca.sadk.util.Base64;
import cfca.sadk.x509.certificate.X509Cert;

import java.io.File;
import java.io.FileOutputStream;

public class RSAEnvelopeUtil {

	/** 8字节的IV向量 */
	private static byte[] IV_8 = new byte[]{(byte)0x32,(byte)0x33,(byte)0x34,(byte)0x35,(byte)0x36,(byte)0x37,(byte)0x38,(byte)0x39};
	
	/**
	 * Passing a null session means the plain Java crypto path is used for both the key wrapping
	 * and the content encryption.
	 */
	public static final byte[] envelopeMessage(byte[] sourceData, String symmetricAlgorithm, X509Cert[] receiverCerts) throws Exception {
		byte[] envelopeMesage_None64 = envelopeMesage_None64(sourceData, symmetricAlgorithm, receiverCerts, null);
		return Base64.encode(envelopeMesage_None64);
	}
	
	public static final byte[] envelopeMessage(byte[] sourceData, String symmetricAlgorithm, X509Cert[] receiverCerts, Session session) throws Exception {
		byte[] envelopeMesage_None64 = envelopeMesage_None64(sourceData, symmetricAlgorithm, receiverCerts, session);
		return Base64.encode(envelopeMesage_None64);
	}

	/**
	 * One key is shared by all recipients, so each recipient info wraps the same bytes. Recipient
	 * infos are built before the algorithm name is validated, so an unsupported name still pays
	 * for one RSA encryption per certificate before throwing. An empty certificate array yields an
	 * empty recipient set, and a null array fails at receiverCerts.length.
	 */
	private static byte[] envelopeMesage_None64(byte[] sourceData, String symmetricAlgorithm, X509Cert[] receiverCerts, Session session) throws PKIException, Exception {
		byte[] key = RSAAndItsCloseSymAlgUtil.generateSecretKey(symmetricAlgorithm);

		// 生成随机向量
		byte[] iv = RSAAndItsCloseSymAlgUtil.generateIV();

		ASN1EncodableVector recipientInfos = new ASN1EncodableVector();
		for (int i = 0; i < receiverCerts.length; i++) {
			recipientInfos.add(toRecipientInfo(receiverCerts[i], key, session));
		}

		String symmetricAlgorithmStr = symmetricAlgorithm;
		if (!Mechanism.isSymmetricAlgorithmValid(symmetricAlgorithmStr)) {
			throw new PKIException("can not support this symetric algorithm:" + symmetricAlgorithmStr);
		}

		Mechanism contentEncryptionAlg = null;
		// The match here is case-sensitive: a name must contain upper-case "CBC" to get a CBCParam
		// carrying the IV. Any other name gets a mechanism without parameters, and the generated
		// IV is not used.
		if (symmetricAlgorithmStr.indexOf("CBC") != -1) {
			CBCParam cbc = new CBCParam();

			cbc.setIv(iv);
			contentEncryptionAlg = new Mechanism(symmetricAlgorithmStr, cbc);
		} else {
			contentEncryptionAlg = new Mechanism(symmetricAlgorithmStr);
		}

		// 通过JNI或者其他非JAVA的算法实现
		boolean useJNI = false;
		if (session != null && session instanceof JNISoftLib) {
			useJNI = true;
		}

		byte[] encryptedData = RSAAndItsCloseSymAlgUtil.crypto(useJNI, true, key, sourceData, contentEncryptionAlg);

		ASN1OctetString encryptOctet = new BEROctetString(encryptedData);
		// MECH_OID maps the same algorithm name to its OID, which becomes the content-encryption
		// algorithm identifier.
		ASN1ObjectIdentifier tOID = (ASN1ObjectIdentifier) PKCS7EnvelopedData.MECH_OID.get(symmetricAlgorithmStr);
		AlgorithmIdentifier algId = getAlgorithmIdentifier(contentEncryptionAlg, tOID);

		EncryptedContentInfo eci = new EncryptedContentInfo(PKCSObjectIdentifiers.data, algId, encryptOctet);

		// No originator info is given, and the recipient infos are DER-sorted by DERSet.
		EnvelopedData env = new EnvelopedData(null, new DERSet(recipientInfos), eci, ASN1Set.getInstance(null));
		ContentInfo contentInfo = new ContentInfo(CMSObjectIdentifiers.envelopedData, env);

		// Wrapping the ContentInfo in CMSEnvelopedData and taking its ASN.1 structure back gives
		// the bytes that envelopeMessage then Base64-encodes.
		return ASN1Parser.parseDERObj2Bytes(new CMSEnvelopedData(contentInfo).toASN1Structure());
	}

	/**
	 * The default parameter is ASN.1 NULL. For CBC the parameter becomes an OCTET STRING holding
	 * the IV, so a recipient can recover the IV from the algorithm identifier. This check
	 * upper-cases the mechanism type first, unlike the callers' check.
	 */
	private static AlgorithmIdentifier getAlgorithmIdentifier(Mechanism contentEncryptionAlg, ASN1ObjectIdentifier tOID) throws PKIException {
		AlgorithmIdentifier algId = null;

		algId = new AlgorithmIdentifier(tOID, DERNull.INSTANCE);

		if (contentEncryptionAlg.getMechanismType().toUpperCase().indexOf("CBC") != -1) {
			Object param = contentEncryptionAlg.getParam();
			if (param == null) {
				throw new PKIException(PKIException.NULL_P7_ENVELOP_CBC_ERR, PKIException.NULL_P7_ENVELOP_CBC_ERR_DES);
			}

			CBCParam cbcParam = (CBCParam) contentEncryptionAlg.getParam();
			DEROctetString doct = new DEROctetString(cbcParam.getIv());

			algId = new AlgorithmIdentifier(tOID, doct);
		}

		return algId;
	}

	/**
	 * The RSA wrapping runs before the subject key identifier check. A certificate without that
	 * extension therefore costs one encryption and then aborts the whole envelope with an
	 * Exception. The key-encryption algorithm identifier is copied unchanged from the
	 * certificate's SubjectPublicKeyInfo.
	 */
	private static RecipientInfo toRecipientInfo(X509Cert cert, byte[] symmetricKey, Session session) throws Exception {
		// 需要区别JNI模式
		byte[] encryptedKey = null;

		if (session != null && session instanceof JNISoftLib) {
			encryptedKey = RSAAndItsCloseSymAlgUtil.rsaEncryptByJNI(true, cert.getPublicKey(), symmetricKey);
		} else {
			encryptedKey = RSAAndItsCloseSymAlgUtil.rsaEncrypt(true, cert.getPublicKey(), symmetricKey);
		}

		ASN1OctetString encKey = new DEROctetString(encryptedKey);
		SubjectKeyIdentifier sid = cert.getSubjectKeyIdentifier();
		if (sid == null) {
			throw new Exception("the cert has no extension data with SubjectKeyIdentifier,can not create envelope data");
		}
		AlgorithmIdentifier keyEncAlg = cert.getCertStructure().getSubjectPublicKeyInfo().getAlgorithm();

		KeyTransRecipientInfo ktr = new KeyTransRecipientInfo(new RecipientIdentifier(new DEROctetString(sid.getKeyIdentifier())), keyEncAlg, encKey);

		RecipientInfo info = new RecipientInfo(ktr);
		return info;
	}

	/**
	 * Same as the session overload with a null session, so the Java path is used.
	 */
	public static final void envelopeFile(String sourceFilePath, String envelopedFilePath, String symmetricAlgorithm, X509Cert[] receiverCerts) throws Exception {
		envelopeFile(sourceFilePath, envelopedFilePath, symmetricAlgorithm, receiverCerts, null);
	}

	/**
	 * Follows the same steps as the in-memory path, except that the IV is generated only in the
	 * CBC branch. The content is handed over as an RSAEncryptedInputStream over the source file
	 * rather than as encrypted bytes. Nothing reaches the target file until writeObject serialises
	 * ci.
	 */
	public static final void envelopeFile(String sourceFilePath, String envelopedFilePath, String symmetricAlgorithm, X509Cert[] receiverCerts, Session session) throws Exception {
		byte[] key = RSAAndItsCloseSymAlgUtil.generateSecretKey(symmetricAlgorithm);

		ASN1EncodableVector recipientInfos = new ASN1EncodableVector();
		for (int i = 0; i < receiverCerts.length; i++) {
			recipientInfos.add(toRecipientInfo(receiverCerts[i], key, session));
		}

		String symmetricAlgorithmStr = symmetricAlgorithm;
		if (!Mechanism.isSymmetricAlgorithmValid(symmetricAlgorithmStr)) {
			throw new PKIException("can not support this symetric algorithm:" + symmetricAlgorithmStr);
		}

		Mechanism contentEncryptionAlg = null;
		if (symmetricAlgorithmStr.indexOf("CBC") != -1) {
			CBCParam cbc = new CBCParam();

			cbc.setIv(RSAAndItsCloseSymAlgUtil.generateIV());
			contentEncryptionAlg = new Mechanism(symmetricAlgorithmStr, cbc);
		} else {
			contentEncryptionAlg = new Mechanism(symmetricAlgorithmStr);
		}

		ASN1ObjectIdentifier tOID = (ASN1ObjectIdentifier) PKCS7EnvelopedData.MECH_OID.get(symmetricAlgorithm);
		AlgorithmIdentifier algId = getAlgorithmIdentifier(contentEncryptionAlg, tOID);

		boolean useJNIFlag = false;
		if (session != null && session instanceof JNISoftLib) {
			useJNIFlag = true;
		}

		RSAEncryptedInputStream encryptStream = new RSAEncryptedInputStream(useJNIFlag, new File(sourceFilePath), key, contentEncryptionAlg);
		RSAEncryptedContentInfo eci = new RSAEncryptedContentInfo(PKCSObjectIdentifiers.data, algId, encryptStream);

		// No originator info and a null unprotected-attribute set are passed.
		RSAEnvelopedData enData = new RSAEnvelopedData(null, new DERSet(recipientInfos), eci, null);
		ContentInfo ci = new ContentInfo(PKCSObjectIdentifiers.envelopedData, enData);

		File f = new File(envelopedFilePath);
		// 如果文件不存在则新建文件
		if (!f.exists()) {
			f.createNewFile();
		}
		FileOutputStream fos = new FileOutputStream(envelopedFilePath);
		DEROutputStream dos = new DEROutputStream(fos);

		// The finally block closes the DER stream even when serialisation throws, but whatever
		// bytes were already written stay in the target file.
		try {
			dos.writeObject(ci);
		} finally {
			dos.close();
		}
	}
}
