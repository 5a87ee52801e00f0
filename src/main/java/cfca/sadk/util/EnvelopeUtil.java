/*
 * Builds and opens CMS enveloped data, either as Base64 messages held in memory or as files on
 * disk. Building only checks the input and then hands off: the first recipient certificate decides
 * the family, so an SM2 certificate goes to SM2EnvelopeUtil and any other to RSAEnvelopeUtil, with
 * or without a Session. Opening finds the KeyTransRecipientInfo that names the receiver
 * certificate (hasRecipent), unwraps the symmetric key through the Session with SM2 or
 * RSA/ECB/PKCS1PADDING, maps the content-encryption OID to a cipher name through
 * PKCS7EnvelopedData.OID_MECH, and decrypts the content. Messages are opened from a parsed
 * CMSEnvelopedData in memory; files are opened from ASN1Node handles produced by EnvelopFileParser
 * and streamed to the output through BigFileCipherUtil.
 */
package cfca.sadk.util;

import cfca.sadk.algorithm.common.CBCParam;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKCS7EnvelopedData;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM4Engine;
import cfca.sadk.algorithm.util.BigFileCipherUtil;
import cfca.sadk.algorithm.util.RSAAndItsCloseSymAlgUtil;
import cfca.sadk.algorithm.util.SM2AndItsCloseSymAlgUtil;
import cfca.sadk.asn1.parser.ASN1Node;
import cfca.sadk.asn1.parser.EnvelopFileParser;
import cfca.sadk.envelope.rsa.RSAEnvelopeUtil;
import cfca.sadk.envelope.sm2.SM2EnvelopeUtil;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.lib.crypto.jni.JNISoftLib;
import cfca.sadk.lib.crypto.jni.JNISymAlg;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import cfca.sadk.system.global.FileAndBufferConfig;
import cfca.sadk.x509.certificate.X509Cert;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.PrivateKey;

/**
 * Has no fields: every method is static and keeps all of its state in locals, so calls share
 * nothing with each other.
 */
public class EnvelopeUtil {

    /**
     * 解析receiverCert对应的私钥是否有操作envelopedMessage密文的权限
     * @param receiverCert 解析者的证书
     * @param envelopedMessage 密文
     * @return
     * @throws PKIException
     */
    public static boolean isRecipient(X509Cert receiverCert,
                                 byte[] envelopedMessage)
            throws PKIException {
        // Holds the DER bytes after Base64 decoding, so the input must be Base64 text rather than
        // raw DER.
        byte[] bEnvelop = null;

        try {
                bEnvelop = Base64.decode(envelopedMessage);
                // Parsing throws if the bytes are not a CMS enveloped-data structure; the catch
                // below wraps that as "EnvelopeData Parsed Failure".
                CMSEnvelopedData s = new CMSEnvelopedData(bEnvelop);
                ContentInfo cmsContentInfo = s.toASN1Structure();

                // The ContentInfo content is the EnvelopedData itself, which carries the recipient
                // list and the encrypted content.
                EnvelopedData ed = EnvelopedData.getInstance(cmsContentInfo.getContent());

                ASN1Set recipientInfos = ed.getRecipientInfos();

                //recipient info
                X500Name recipientIssuer = receiverCert.getIssuerX500Name();
                BigInteger recipientSN = receiverCert.getSerialNumber();
                // All three identifiers are read before recipientInfos is checked, so the
                // certificate's subject key identifier is read even when a match by issuer and
                // serial number would succeed.
                byte[] subjectPubKeyID = receiverCert.getSubjectKeyIdentifier().getKeyIdentifier();

                // With no recipient list, no certificate can match, so the answer is false rather
                // than an exception.
                if (recipientInfos == null) {
                    return false;
                }

                int len = recipientInfos.size();
                for (int i = 0; i < len; i++) {
                    RecipientInfo recip = RecipientInfo.getInstance(recipientInfos.getObjectAt(i));
                    ASN1Encodable info = recip.getInfo();
                    // Only key-transport entries are compared; key-agreement, KEK and other
                    // recipient kinds are skipped, so a receiver listed only under those kinds
                    // gives false.
                    if (info instanceof KeyTransRecipientInfo) {
                        KeyTransRecipientInfo inf = KeyTransRecipientInfo.getInstance(recip.getInfo());

                        // The first matching entry ends the search; later duplicates for the same
                        // certificate are never looked at.
                        if (hasRecipent(inf, subjectPubKeyID, recipientIssuer, recipientSN)) {
                            return true;
                        }
                    }
                }

                return false;
            } catch (PKIException e) {
                // PKIException is rethrown unchanged so its code and message reach the caller; any
                // other failure, such as a parse error or a null pointer, is wrapped.
                throw e;
            } catch (Exception e) {
                throw new PKIException("EnvelopeData Parsed Failure", e);
            }
    }

    /**
     * 数字信封:将byte[] dataToEnvelope数据用收件人证书receiverCerts或者某个证书数组中的第i个证书receiverCerts[i]生成数字信封
     * @param dataToEnvelope 要生成数字信封的数据
     * @param symmAlg 对称算法，对应到Mechnism中
     * @param receiverCerts 收件者的证书集合
     * @return
     */
    public static byte[] envelopeMessage(byte[] dataToEnvelope,
                                         String symmAlg,
                                         X509Cert[] receiverCerts)
            throws PKIException {

        try{
            // Null or empty data is rejected before any certificate is read; that PKIException
            // passes through the first catch unchanged.
            if (dataToEnvelope == null || dataToEnvelope.length <= 0)
                throw new PKIException("the souce data is null or empty!");

        // Only receiverCerts[0] decides the family, and the whole array goes to the chosen
        // builder. A null or empty array fails here and is wrapped as "EnvelopeData Build
        // Failure".
        if (CertUtil.isSM2Cert(receiverCerts[0])) {
            return SM2EnvelopeUtil.envelopeMessage(dataToEnvelope, symmAlg, receiverCerts);
        }else{
            return RSAEnvelopeUtil.envelopeMessage(dataToEnvelope, symmAlg, receiverCerts);
        }
        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException("EnvelopeData Build Failure", e);
        }
    }

    /**
     * 数字信封的生成实现
     * @param dataToEnvelope 需要被信封的数据
     * @param symmAlg 对称加密算法，对应{@link Mechanism}中的常量
     * @param receiverCerts 接收方证书链，可以多收件者
     * @param session
     * @return
     * @throws PKIException
     */
    public static byte[] envelopeMessage(byte[] dataToEnvelope,
                                         String symmAlg,
                                         X509Cert[] receiverCerts,
                                         Session session)
            throws PKIException {

        // Same checks and dispatch as the overload without a session; the session is handed on
        // unchanged to the chosen builder.
        try{

            if (dataToEnvelope == null || dataToEnvelope.length <= 0)
                throw new PKIException("the souce data is null or empty!");

            // The family again comes from the first certificate alone, for example an SM2
            // certificate at index 0 sends every recipient to SM2EnvelopeUtil.
            if (CertUtil.isSM2Cert(receiverCerts[0])) {
                return SM2EnvelopeUtil.envelopeMessage(dataToEnvelope, symmAlg, receiverCerts, session);
            }else{
                return RSAEnvelopeUtil.envelopeMessage(dataToEnvelope, symmAlg, receiverCerts,session);
            }
        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            // The wrapped message here differs from the session-less overload, which lets logs
            // tell the two entry points apart.
            throw new PKIException("EnvelopeData Enveloped Failure", e);
        }
    }

    /**
     * 数字信封:将文件dataFilePath数据用收件人证书receiverCert生成文件,生成的文件路径为envelopedDataFilePath
     * @param dataFilePath 要生成数字信封的文件路径
     * @param envelopedDataFilePath 生成的数字信封文件路径
     * @param symmAlg 对称算法，对应到Mechnism中
     * @param receiverCerts 收件者的证书集合
     */
    public static void envelopeFile(String dataFilePath,
                                    String envelopedDataFilePath,
                                    String symmAlg,
                                    X509Cert[] receiverCerts)
            throws PKIException {

        try{

            // File.length() returns 0 for a missing file as well as an empty one, so both are
            // rejected with the same "null or empty" message.
            File srcFile = new File(dataFilePath);
            if(srcFile.length() <= 0){
                throw new PKIException("the souce file is null or empty!");
            }

            // The delegate reads dataFilePath and writes envelopedDataFilePath; this method
            // produces no output of its own.
            if (CertUtil.isSM2Cert(receiverCerts[0])) {
                SM2EnvelopeUtil.envelopeFile(dataFilePath, envelopedDataFilePath, symmAlg, receiverCerts);
            }else{
                RSAEnvelopeUtil.envelopeFile(dataFilePath, envelopedDataFilePath, symmAlg, receiverCerts);
            }

        } catch (PKIException e){
            throw e;
        } catch (Exception e) {
            // Any non-PKI failure during the delegate's file work, such as an I/O error, surfaces
            // as "EnvelopeFile Enveloped Failure".
            throw new PKIException("EnvelopeFile Enveloped Failure", e);
        }

    }

    /**
     * 数字信封:将文件dataFilePath数据用收件人证书receiverCert生成文件,生成的文件路径为envelopedDataFilePath
     * @param dataFilePath 要生成数字信封的文件路径
     * @param envelopedDataFilePath 生成的数字信封文件路径
     * @param symmAlg 对称算法，对应到{@link Mechanism}中
     * @param receiverCerts 收件者的证书集合
     * @param session
     */
    public static void envelopeFile(String dataFilePath,
                                    String envelopedDataFilePath,
                                    String symmAlg,
                                    X509Cert[] receiverCerts,
                                    Session session)
            throws PKIException {

        try {

           File srcFile = new File(dataFilePath);

            // As in the session-less overload, a missing path and a zero-length file both stop
            // here before any certificate is read.
            if(srcFile.length() <= 0){
                throw new PKIException("the souce file is null or empty!");
            }
            // The session is passed to the SM2 or RSA file builder, chosen only by the first
            // certificate.
            if (CertUtil.isSM2Cert(receiverCerts[0])) {
                SM2EnvelopeUtil.envelopeFile(dataFilePath, envelopedDataFilePath, symmAlg, receiverCerts,session);
            }else{
                RSAEnvelopeUtil.envelopeFile(dataFilePath, envelopedDataFilePath, symmAlg, receiverCerts,session);
            }
        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException("EnvelopeFile Enveloped Failure", e);
        }
    }

    /**
     * Opens an enveloped file and writes the plaintext to the path out. Every exception is
     * rewrapped under code "850935", including a PKIException carrying its own code, so callers of
     * this method always see that one code.
     */
    public final static void openEnvelopedFile(String envelopedFilePath,
                                             String out,
                                             PrivateKey privateKey,
                                             X509Cert receiverCert,
                                             Session session)
            throws PKIException {

        try {
            EnvelopFileParser parser = new EnvelopFileParser(new File(envelopedFilePath));
            // parser() must run before the node getters, because they return what this call found
            // in the file.
            parser.parser();

            // receiver_node holds the RecipientInfos set and encrypted_node the
            // EncryptedContentInfo; openEnvelopFile_ASN1Node reads the children of encrypted_node
            // by position.
            ASN1Node receiver_node = parser.getReceiver_node();
            ASN1Node encrypted_node = parser.getEncrypted_node();

            openEnvelopFile_ASN1Node(receiver_node, encrypted_node, privateKey,receiverCert, out,session);


        } catch (Exception e) {
            throw new PKIException("850935", "解析消息数字信封失败", e);
        }

    }

    /*****************************************************************************************
     *  开启数字信封
     */

    /**** 判断是否有受益人 */
    private static boolean hasRecipent(KeyTransRecipientInfo inf,
                                       byte[] subjectPubKeyID,
                                       X500Name recipientIssuer,
                                       BigInteger recipientSN) {
        RecipientIdentifier id = inf.getRecipientIdentifier();
        DEROctetString oct = new DEROctetString(
                subjectPubKeyID);
        IssuerAndSerialNumber issu = new IssuerAndSerialNumber(
                recipientIssuer, recipientSN);

        // Returns false only when neither form matches. For example, an entry naming the right
        // issuer but a different serial number, and carrying no key identifier, fails both tests
        // and gives false.
        if (!id.getId().toASN1Primitive().equals(oct) &&
                !id.getId().toASN1Primitive().equals(issu.toASN1Primitive()))
            return false;

        return true;
    }


    /**
     * Streams the decryption of a parsed envelope file into plainTextFilePath. It finds the
     * matching recipient, unwraps the content key, picks a mechanism from the content-encryption
     * OID, then chooses a native or Java cipher by receiver family, session type and how many
     * nodes hold the ciphertext.
     */
    private static void openEnvelopFile_ASN1Node(ASN1Node receiver_node,
                                           ASN1Node encrypted_node,
                                           PrivateKey privateKey,
                                           X509Cert receiverCert,
                                           String plainTextFilePath,
                                           Session session
    ) throws PKIException {
        BufferedOutputStream fos = null;
        RandomAccessFile raf = null;
        // The family comes from the receiver certificate, not from the envelope's algorithm
        // fields, and it decides both the key unwrap and the content cipher path.
        boolean isSM2Type = CertUtil.isSM2Cert(receiverCert);

        CBCParam cbcParam = null;
        Object cipherEngine = null;
        try {
            X500Name recipientIssuer = receiverCert.getIssuerX500Name();
            BigInteger recipientSN = receiverCert.getSerialNumber();
            byte[] subjectPubKeyID = receiverCert.getSubjectKeyIdentifier().getKeyIdentifier();

            // getData() supplies the encoded SET, which is parsed again here into BouncyCastle
            // objects so the same recipient search as the message path can run.
            ASN1Set recipientInfos = ASN1Set.getInstance(receiver_node.getData());
            int len = recipientInfos.size();

            ASN1OctetString encryptKey = null;
            AlgorithmIdentifier algId = null;
            for (int i = 0; i < len; i++) {
                RecipientInfo recip = RecipientInfo.getInstance(recipientInfos.getObjectAt(i));
                ASN1Encodable info = recip.getInfo();
                if (info instanceof KeyTransRecipientInfo) {
                    KeyTransRecipientInfo inf = KeyTransRecipientInfo.getInstance(recip.getInfo());

                    if (hasRecipent(inf, subjectPubKeyID, recipientIssuer, recipientSN)) {
                        encryptKey = inf.getEncryptedKey();
                        algId = inf.getKeyEncryptionAlgorithm();
                        break;
                    }
                }
            }

            // algId is only tested for presence; the key-encryption mechanism below is chosen from
            // isSM2Type, not from algId.
            if (encryptKey != null && algId != null) {
                // EncryptedContentInfo is a sequence of content type, content-encryption algorithm
                // and encrypted content, so child 1 is the algorithm identifier and child 2 is the
                // ciphertext.
                ASN1Node symmetric_encrypted = encrypted_node.childNodes.get(1);
                byte[] symmetricAlg_byte = symmetric_encrypted.getData();
                AlgorithmIdentifier symmetricAlgId = AlgorithmIdentifier.getInstance(ASN1Sequence.getInstance(symmetricAlg_byte));

                String encryptionAlgStr = (String) PKCS7EnvelopedData.OID_MECH.get(symmetricAlgId.getAlgorithm());

                Mechanism mechanism = null;
                boolean useJNIFlag = false;
                // The native JNI routines are chosen only for a JNISoftLib session; every other
                // session uses the BouncyCastle engines.
                if(session != null){
                    if(session instanceof JNISoftLib){
                        useJNIFlag = true;
                    }
                }

                // The cipher name is tested by substring first. CBC names carry their IV as an
                // octet-string algorithm parameter, which becomes cbcParam. A CBC or ECB name
                // other than the four listed leaves mechanism null, and "RC4" contains neither
                // "CBC" nor "ECB", so it reaches the third branch.
                if (encryptionAlgStr.indexOf("CBC") != -1) {
                    DEROctetString doct = (DEROctetString) symmetricAlgId.getParameters();
                    cbcParam = new CBCParam(doct.getOctets());

                    if (encryptionAlgStr.equals("DESede/CBC/PKCS7Padding")) {
                        mechanism = new Mechanism("DESede/CBC/PKCS7Padding", cbcParam);

                    } else if (encryptionAlgStr.equals("SM4/CBC/PKCS7Padding")) {
                        mechanism = new Mechanism("SM4/CBC/PKCS7Padding", cbcParam);
                    }
                } else if (encryptionAlgStr.indexOf("ECB") != -1) {
                    if (encryptionAlgStr.equals("DESede/ECB/PKCS7Padding")) {
                        mechanism = new Mechanism("DESede/ECB/PKCS7Padding");

                    } else if (encryptionAlgStr.equals("SM4/ECB/PKCS7Padding")) {

                        mechanism = new Mechanism("SM4/ECB/PKCS7Padding");
                    }
                } else if (encryptionAlgStr.indexOf("RC4") != -1) {
                    mechanism = new Mechanism("RC4");
                }

                // Rejects every content cipher the branches above did not map.
                if (mechanism == null) {
                    throw new PKIException(PKIException.UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_ERR,
                            PKIException.UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_ERR_DES + "Algorithm is:"
                                    + encryptionAlgStr);
                }

                Mechanism keyEncryptionAlg = null;
                if (isSM2Type) {
                    keyEncryptionAlg = new Mechanism("SM2");
                }else{
                    keyEncryptionAlg = new Mechanism("RSA/ECB/PKCS1PADDING");
                }

                // The key is unwrapped by the session with the receiver's private key; the result
                // is the raw symmetric key given to every cipher path below.
                byte[] symmetricKey = session.decrypt(keyEncryptionAlg, privateKey,
                        encryptKey.getOctets());

                File f = new File(plainTextFilePath);
                // FileOutputStream truncates an existing file anyway, so this only makes sure the
                // file exists first.
                if (!f.exists()) {
                    f.createNewFile();
                }

                //write plain text encoded from Octets
                fos = new BufferedOutputStream(new FileOutputStream(f),FileAndBufferConfig.BIG_FILE_BUFFER);

                // The number of children of the ciphertext node picks the layout. With one child,
                // the code steps into that child. With two or more, a non-SM2 envelope opens a
                // RandomAccessFile on file_encrypted.f and passes it along so BigFileCipherUtil
                // can read the pieces.
                ASN1Node file_encrypted = encrypted_node.childNodes.get(2);
                if(isSM2Type){
                    // For SM2 receivers the code steps into the child only when there is exactly
                    // one; any other count passes the node as it is.
                    if (file_encrypted.childNodes.size() == 1) {
                        file_encrypted = file_encrypted.childNodes.get(0);
                    }

                    // The native SM4 path is used only for SM4/CBC with a JNISoftLib session.
                    // Every other SM2 case, including SM4/ECB, goes to the Java SM4Engine with
                    // mechanism.getParam() as the CBC parameter.
                    if (useJNIFlag && encryptionAlgStr.equals("SM4/CBC/PKCS7Padding")) {
                        BigFileCipherUtil.bigFileDecrypt_JNI(JNISymAlg.NID_ChinaSM4_CBC, symmetricKey, (CBCParam) mechanism.getParam(), file_encrypted, fos);
                        return;
                    } else {
                        cipherEngine = new SM4Engine();
                        BigFileCipherUtil.bigFileBlockDecrypt(symmetricKey, (BlockCipher) cipherEngine, (CBCParam) mechanism.getParam(), file_encrypted, fos);
                        return;
                    }

                } else if (file_encrypted.childNodes.size() < 2) {
                    if (file_encrypted.childNodes.size() == 1) {
                        file_encrypted = file_encrypted.childNodes.get(0);
                    }
                    // RC4 is a stream cipher, so no IV is passed; the native routine receives null
                    // for its parameter.
                    if (mechanism.getMechanismType().equals("RC4")) {
                        if (useJNIFlag) {
                            BigFileCipherUtil.bigFileDecrypt_JNI(JNISymAlg.NID_rc4, symmetricKey, null, file_encrypted, fos);
                            return;
                        }

                        cipherEngine = new RC4Engine();
                        BigFileCipherUtil.bigFileRC4Decrypt((StreamCipher) cipherEngine, symmetricKey, file_encrypted, fos);
                        return;

                    } else {
                        // Only the two DESede modes have native routines here; any other block
                        // cipher name with a JNISoftLib session is rejected.
                        if (useJNIFlag) {

                            if (encryptionAlgStr.equals("DESede/CBC/PKCS7Padding")) {
                                BigFileCipherUtil.bigFileDecrypt_JNI(JNISymAlg.NID_des_ede3_cbc, symmetricKey, (CBCParam) mechanism.getParam(), file_encrypted, fos);
                                return;
                            } else if (encryptionAlgStr.equals("DESede/ECB/PKCS7Padding")) {
                                BigFileCipherUtil.bigFileDecrypt_JNI(JNISymAlg.NID_des_ede3_ecb, symmetricKey, null, file_encrypted, fos);
                                return;
                            }else{
                                throw new PKIException("do not support this algorithm:"+encryptionAlgStr);
                            }

                        } else {
                            // The Java path passes mechanism.getParam(), the CBCParam for the CBC
                            // mode, to bigFileBlockDecrypt together with the DESede engine.
                            cipherEngine = new DESedeEngine();
                            BigFileCipherUtil.bigFileBlockDecrypt(symmetricKey, (BlockCipher) cipherEngine, (CBCParam) mechanism.getParam(), file_encrypted, fos);
                            return;
                        }
                    }


                } else {
                    // A ciphertext of two or more pieces is read through a RandomAccessFile opened
                    // on the node's backing file.
                    if (mechanism.getMechanismType().equals("RC4")) {

                        // raf is closed in the finally block, on every return as well as on
                        // failure.
                        raf = new RandomAccessFile(file_encrypted.f, "r");
                        if (useJNIFlag) {
                            BigFileCipherUtil.bigFileDecrypt_JNI(JNISymAlg.NID_rc4, symmetricKey, null, file_encrypted, fos, raf);
                            return;
                        } else {
                            StreamCipher rc4 = new RC4Engine();
                            KeyParameter keyParam = new KeyParameter(symmetricKey);
                            // In this branch the RC4 engine is set up here, with false for
                            // decryption, before being handed over; the single-node branch passes
                            // the key instead.
                            rc4.init(false, keyParam);

                            BigFileCipherUtil.bigFileRC4Decrypt(rc4, file_encrypted, fos, raf);
                            return;
                        }

                    } else {
                        raf = new RandomAccessFile(file_encrypted.f, "r");
                        if (useJNIFlag) {
                            if (encryptionAlgStr.equals("DESede/CBC/PKCS7Padding")) {
                                BigFileCipherUtil.bigFileDecrypt_JNI(JNISymAlg.NID_des_ede3_cbc, symmetricKey, (CBCParam) mechanism.getParam(), file_encrypted, fos, raf);
                                return;
                            } else if (encryptionAlgStr.equals("DESede/ECB/PKCS7Padding")) {
                                BigFileCipherUtil.bigFileDecrypt_JNI(JNISymAlg.NID_des_ede3_ecb, symmetricKey, null, file_encrypted, fos, raf);
                                return;
                            } else {
                                throw new PKIException("do not support this algorithm:" + encryptionAlgStr);
                            }

                        } else {
                            // Here the padded cipher is built directly. A null parameter, as for
                            // the ECB mechanism, gives plain ECB; otherwise CBC with the stored
                            // IV. PKCS7 padding is removed when the final block is processed.
                            cipherEngine = new DESedeEngine();
                            PaddedBufferedBlockCipher cipher = null;

                            CBCParam param = (CBCParam) mechanism.getParam();
                            if (param == null) {
                                cipher = new PaddedBufferedBlockCipher(
                                        (BlockCipher) cipherEngine, new PKCS7Padding());
                                KeyParameter params = new KeyParameter(
                                        symmetricKey);
                                cipher.init(false, params);
                            } else {
                                cipher = new PaddedBufferedBlockCipher(
                                        new CBCBlockCipher(
                                                (BlockCipher) cipherEngine),
                                        new PKCS7Padding());
                                ParametersWithIV params =
                                        new ParametersWithIV(
                                                new KeyParameter(
                                                        symmetricKey),
                                                param.getIv());
                                cipher.init(false, params);
                            }

                            BigFileCipherUtil.bigFileBlockDecrypt(cipher, file_encrypted, fos, raf);
                            return;
                        }
                    }
                }

            } else {
                // No key-transport entry matched the receiver certificate; the catch below turns
                // this into "EnvelopeFile Open Failure".
                throw new Exception("can not find the receiver!!!");
            }
        } catch (PKIException e) {
            // PKIException from the mechanism checks or from the helpers is kept unchanged; the
            // catch after it wraps everything else.
            throw e;
        } catch (Exception e) {
            throw new PKIException("EnvelopeFile Open Failure", e);
        } finally {
            // The finally block runs after each early return: raf is closed first, then fos.
            // Closing fos flushes the buffered plaintext, so the output file is complete only
            // after this point.
            if (raf != null) {
                try {
                    raf.close();
                } catch (Exception e) {
                    throw new PKIException("EnvelopeFile Open Failure", e);
                }
            }
            if (fos != null){
                try {
                    fos.close();
                } catch (Exception e) {
                    throw new PKIException("EnvelopeFile Open Failure", e);
                }
            }
        }

    }


    /**
     * 开启数字信封，返回的是信封明文
     * @param base64EnvelopeMessage
     * @param privateKey
     * @param receiverCert
     * @param session
     * @return
     * @throws PKIException
     */
    public final static byte[] openEvelopedMessage(byte[] base64EnvelopeMessage,
                                                   PrivateKey privateKey,
                                                   X509Cert receiverCert,
                                                   Session session)
            throws PKIException {

        if (session == null) throw new IllegalArgumentException("session");

        try {
            byte[] bEnvelop = null;

           // The family comes from the receiver certificate and decides both the key unwrap
           // mechanism and which symmetric helper decrypts the content.
           boolean isSM2Type = CertUtil.isSM2Cert(receiverCert);

            //base64 decode
               bEnvelop = Base64.decode(base64EnvelopeMessage);

                CMSEnvelopedData s = new CMSEnvelopedData(bEnvelop);
                ContentInfo cmsContentInfo = s.toASN1Structure();

                EnvelopedData ed = EnvelopedData.getInstance(cmsContentInfo.getContent());

                ASN1Set recipientInfos = ed.getRecipientInfos();

                //recipient info
                X500Name recipientIssuer = receiverCert.getIssuerX500Name();
                BigInteger recipientSN = receiverCert.getSerialNumber();
                // The subject key identifier is read before any recipient is checked, just as in
                // isRecipient.
                byte[] subjectPubKeyID = receiverCert.getSubjectKeyIdentifier().getKeyIdentifier();

                // Unlike isRecipient, a missing recipient list here is an error rather than a
                // false result.
                if (recipientInfos == null) {
                    throw new PKIException("the receiver is null!!!");
                }

                //access encryptSymmetricKey by Asymmetric
                ASN1OctetString encryptKey = null;
                AlgorithmIdentifier algId = null;
                int len = recipientInfos.size();
                for (int i = 0; i < len; i++) {
                    RecipientInfo recip = RecipientInfo.getInstance(recipientInfos.getObjectAt(i));
                    ASN1Encodable info = recip.getInfo();
                    if (info instanceof KeyTransRecipientInfo) {
                        KeyTransRecipientInfo inf = KeyTransRecipientInfo.getInstance(recip.getInfo());
                        // This is the same matching rule as isRecipient, so a message accepted
                        // there finds its key entry here; the first match wins.
                        if (hasRecipent(inf, subjectPubKeyID, recipientIssuer, recipientSN)) {
                            encryptKey = inf.getEncryptedKey();
                            algId = inf.getKeyEncryptionAlgorithm();
                            break;
                        }

                    }
                }

                if (encryptKey != null && algId != null) {

                    Mechanism keyEncryptionAlg = null;
                    if (isSM2Type) {
                        keyEncryptionAlg = new Mechanism("SM2");
                    }else{
                        keyEncryptionAlg = new Mechanism("RSA/ECB/PKCS1PADDING");
                    }

                    // The symmetric key is unwrapped before the content algorithm is read, so a
                    // key that fails to decrypt stops the call before any cipher is chosen.
                    byte[] symmetricKey = session.decrypt(keyEncryptionAlg, privateKey,
                            encryptKey.getOctets());

                    // The encrypted content and its algorithm identifier both come from the
                    // already parsed EnvelopedData; nothing is read from disk.
                    EncryptedContentInfo data = ed.getEncryptedContentInfo();
                    ASN1OctetString os = data.getEncryptedContent();
                    AlgorithmIdentifier symmetricAlgId = data.getContentEncryptionAlgorithm();

                    String encryptionAlgStr = (String) PKCS7EnvelopedData.OID_MECH.get(symmetricAlgId.getAlgorithm());
                    Mechanism mechanism = null;
                    CBCParam cbcParam = null;
                    // Same name mapping as the file path: CBC names carry an IV parameter, and any
                    // unlisted CBC or ECB name leaves mechanism null and is rejected below.
                    if (encryptionAlgStr.indexOf("CBC") != -1) {
                        DEROctetString doct = (DEROctetString) symmetricAlgId.getParameters();
                        cbcParam = new CBCParam(doct.getOctets());

                        if (encryptionAlgStr.equals("DESede/CBC/PKCS7Padding")) {
                            mechanism = new Mechanism("DESede/CBC/PKCS7Padding", cbcParam);
                        } else if (encryptionAlgStr.equals("SM4/CBC/PKCS7Padding")) {
                            mechanism = new Mechanism("SM4/CBC/PKCS7Padding", cbcParam);
                        }
                    } else if (encryptionAlgStr.indexOf("ECB") != -1) {
                        if (encryptionAlgStr.equals("DESede/ECB/PKCS7Padding")) {
                            mechanism = new Mechanism("DESede/ECB/PKCS7Padding");
                        } else if (encryptionAlgStr.equals("SM4/ECB/PKCS7Padding")) {
                            mechanism = new Mechanism("SM4/ECB/PKCS7Padding");
                        }
                    } else if (encryptionAlgStr.indexOf("RC4") != -1) {
                        mechanism = new Mechanism("RC4");
                    }

                    if (mechanism == null) {
                        throw new PKIException(PKIException.UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_ERR,
                                PKIException.UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_ERR_DES + "Algorithm is:"
                                        + encryptionAlgStr);
                    }

                    boolean useJNI = false;
                    // session was already checked to be non-null, so useJNI is true exactly when
                    // the session is a JNISoftLib.
                    if (session != null) {
                        if (session instanceof JNISoftLib) {
                            useJNI = true;
                        }
                    }

                    byte[] sourceData = null;
                    // Content decryption is handed off by family: SM2 receivers to
                    // SM2AndItsCloseSymAlgUtil, others to RSAAndItsCloseSymAlgUtil. Each helper
                    // receives the JNI choice, the unwrapped key, the raw ciphertext octets and
                    // the mechanism.
                    if (isSM2Type) {
                        sourceData = SM2AndItsCloseSymAlgUtil.crypto(useJNI, false, symmetricKey, os.getOctets(), mechanism);
                    } else {
                        sourceData = RSAAndItsCloseSymAlgUtil.crypto(useJNI, false, symmetricKey, os.getOctets(), mechanism);
                    }

                    return sourceData;

                } else {
                    // Reached when no key-transport entry names this certificate; the catch below
                    // rewraps this message under code "850935".
                    throw new PKIException("can not find the receiver!!!");
                }
        } catch (Exception e) {
            throw new PKIException("850935", "解析消息数字信封失败", e);
        }

    }

}
