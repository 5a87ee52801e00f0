/*
 * Implements RSA signature engines for the Java Signature framework, each pairing one message
 * digest with the object identifier that labels it. Input bytes feed a running digest, and a
 * snapshot of that digest is kept after every update. Signing wraps the snapshot in a DER
 * DigestInfo and passes it to RSAPackageUtil with the private key. Verifying rebuilds the same
 * DigestInfo and compares it with what RSAPackageUtil recovers from the signature. The PKCS7
 * nested classes also buffer the raw input and exchange a PKCS7 signed-data structure instead of a
 * bare signature, through a JCrypto session each class opens when it is loaded.
 */
package cfca.sadk.jcajce.signature;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKCS7SignedData;
import cfca.sadk.algorithm.common.PKCSObjectIdentifiers;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.lib.crypto.JCrypto;
import cfca.sadk.lib.crypto.Session;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.util.Arrays;
import cfca.sadk.signature.rsa.RSAPackageUtil;
import cfca.sadk.system.Mechanisms;
import cfca.sadk.x509.certificate.X509Cert;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Callers must run initSign or initVerify, then one or more array updates, then sign or verify.
 * digestData is only set by the array form of engineUpdate, so a run with no such update has no
 * digest to sign.
 */
public class RSASignatureImpl extends SignatureSpi {

    /**
     * Holds every byte passed to engineUpdate since the last sign or verify, which is when it is
     * reset.
     */
    protected MessageDigest md;

    protected boolean mdReset;

    protected PrivateKey privateKey;

    protected PublicKey publicKey;

    /**
     * Digest of all input so far, taken from a clone of md so md keeps accumulating; the PKCS7
     * classes may replace it with its DER DigestInfo encoding.
     */
    protected byte[] digestData;

    protected String signatureAlg;

    protected Signature sig;

    /**
     * Digest algorithm identifier placed in the DigestInfo, so it must name the same algorithm as
     * md.
     */
    protected ASN1ObjectIdentifier OID;

   /**
    * A digest name the installed providers do not know surfaces as an unchecked ProviderException
    * from the constructor, so a bad pairing fails when the engine is created.
    */
   public RSASignatureImpl(String digestAlgorithm, ASN1ObjectIdentifier OID) {

        this.OID = OID;

        try {

            this.md = MessageDigest.getInstance(digestAlgorithm);

        } catch (NoSuchAlgorithmException e) {

            throw new ProviderException(e.getMessage());

        }

        this.mdReset = true;
    }

    /**
     * Both init methods only store the key without checking its type; the matching operation uses
     * it later.
     */
    @Override
    protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
        this.publicKey = key;
    }

    @Override
    protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
        this.privateKey = key;
    }

    @Override
    protected void engineUpdate(byte b) throws SignatureException {
    }

    /**
     * Example: updating with "ab" and then "cd" leaves md holding "abcd", and digestData is the
     * digest of "abcd", because each call digests a clone and leaves md untouched.
     */
    @Override
    protected void engineUpdate(byte[] b, int off, int len)
            throws SignatureException {
        md.update(b, off, len);

        // 到目前为止全部数据的摘要；md 在签名或验签之后才重置
        try {
            this.digestData = ((MessageDigest) md.clone()).digest();
        } catch (CloneNotSupportedException ex) {
            throw new SignatureException(ex.getMessage());
        }
    }

    /**
     * The digest must already be in digestData from the updates; the signature is RSAPackageUtil's
     * encryption of the DER DigestInfo under the private key.
     */
    @Override
    protected byte[] engineSign() throws SignatureException {

        byte[] signedData = null;
        // Resetting first does not lose anything, since digestData was captured at the last
        // update; it only makes the next round start from an empty digest.
        md.reset();

        try {
            // The algorithm identifier carries an explicit DER NULL parameter, and the verifier
            // below builds the same encoding so the byte comparison can match.
            AlgorithmIdentifier algId = new AlgorithmIdentifier(this.OID, DERNull.INSTANCE);
            DigestInfo dInfo = new DigestInfo(algId, digestData);
            byte[] derDigestData = dInfo.getEncoded("DER");

            signedData = RSAPackageUtil.encrypt(derDigestData, privateKey);

        } catch (Exception ex) {
            // Any failure while encoding or encrypting becomes a SignatureException with the same
            // message.
            throw new SignatureException(ex.getMessage());
        }

        return signedData;
    }

    /**
     * Verification needs the same update sequence as signing, so that digestData holds the digest
     * of the data being checked.
     */
    @Override
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {

        md.reset();
        try {
            AlgorithmIdentifier algId = new AlgorithmIdentifier(this.OID, DERNull.INSTANCE);
            DigestInfo dInfo = new DigestInfo(algId, digestData);
            byte[] derDigestData = dInfo.getEncoded("DER");
            // Recovers the encoded DigestInfo from the signature with the public key, then
            // compares it with the locally built one.
            byte[] sig = RSAPackageUtil.decrypt(sigBytes, publicKey);
            return RSAPackageUtil.isRSAHashEqual(sig, derDigestData);
        } catch (Exception e) {
            // Decoding or decryption failures are printed, and the method then reports the
            // signature as invalid rather than throwing.
            e.printStackTrace();
        }

        return false;
    }

    @Override
    protected void engineSetParameter(String params, Object value)
            throws InvalidParameterException {
    }

    /**
     * Named parameters are not supported: setting ignores its input and getting always returns
     * null.
     */
    @Override
    protected Object engineGetParameter(String params)
            throws InvalidParameterException {
        return null;
    }

    /**
     * Each concrete engine only chooses the JCA digest name and the matching identifier; all
     * signing logic is in the base class.
     */
    public static class SHA1withRSA extends RSASignatureImpl {

        public SHA1withRSA() {
            super("SHA1", PKCSObjectIdentifiers.sha1);
        }
    }

    public static class SHA256withRSA extends RSASignatureImpl {

        public SHA256withRSA() {
            super("SHA-256", PKCSObjectIdentifiers.sha256);
        }
    }

    public static class SHA512withRSA extends RSASignatureImpl {

        public SHA512withRSA() {
            super("SHA-512", PKCSObjectIdentifiers.sha512);
        }
    }

    public static class MD5withRSA extends RSASignatureImpl {

        public MD5withRSA() {
            super("MD5", PKCSObjectIdentifiers.md5);
        }
    }

    //Feature in PKCS7
    public static class SHA1withRSAinPKCS7Wrapping extends RSASignatureImpl.SHA1withRSA {

        /**
         * Copy of every input byte since the last sign or verify, needed because the PKCS7
         * structure can carry the content and detached verification needs it.
         */
        protected byte[] sourceData;

        /**
         * Set by engineSetParameter, which must run before the first update because engineUpdate
         * reads isDERCoding.
         */
        protected AlgorithmParameterImpl algParamImpl;

        /**
         * Chooses the verification path and is passed as the first argument when packaging the
         * signed data.
         */
        protected boolean hasSourceData;

        /**
         * Signer certificate placed in the PKCS7 structure as its only certificate.
         */
        protected X509Cert x509Cert;

        /**
         * When true, digestData is replaced after each update by its DER DigestInfo, so engineSign
         * encrypts that encoding; when false the bare digest is encrypted.
         */
        protected boolean isDERCoding;

        /**
         * Shared by all instances of this class and opened once when the class loads; if opening
         * fails, the stack trace is printed and the field stays null.
         */
        static protected Session session = null;

        static {

            try {

                JCrypto.getInstance().initialize("JSOFT_LIB", null);

                session = JCrypto.getInstance().openSession("JSOFT_LIB");

            } catch (Exception ex) {

                ex.printStackTrace();
            }
        }

        @Override
        protected void engineSetParameter(AlgorithmParameterSpec params)
                throws InvalidAlgorithmParameterException {

            // The spec must be an AlgorithmParameterImpl whose array holds, in order, a Boolean
            // for hasSourceData, an X509Cert and a Boolean for isDERCoding; any other type or
            // order fails with a ClassCastException.
            this.algParamImpl = (AlgorithmParameterImpl) params;

            this.hasSourceData = (Boolean) this.algParamImpl.algParamImpl[0];
            this.x509Cert = (X509Cert) this.algParamImpl.algParamImpl[1];
            this.isDERCoding = (Boolean) this.algParamImpl.algParamImpl[2];
        }

        @Override
        protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {

            // The first update starts the buffer from null; updates of 3 and then 2 bytes leave a
            // 5-byte buffer.
            this.sourceData = Arrays.concatenate(this.sourceData, Arrays.copyOfRange(b, off, off + len));

            // The parent update reassigns digestData to the plain digest of all input, so the
            // wrapping below never nests across calls.
            super.engineUpdate(b, off, len);

            // Wraps the fresh plain digest, so after every update digestData is the DigestInfo of
            // the whole input so far.
            if (this.isDERCoding) {
                try {
                    AlgorithmIdentifier algId = new AlgorithmIdentifier(this.OID, DERNull.INSTANCE);
                    DigestInfo dInfo = new DigestInfo(algId, digestData);
                    this.digestData = dInfo.getEncoded("DER");
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        @Override
        protected byte[] engineSign() throws SignatureException {

            byte[] p7SignedData = null;

            try {

                // Unlike the base engineSign, no DigestInfo is built here; what gets encrypted
                // depends on isDERCoding at update time.
                byte[] signedData = RSAPackageUtil.encrypt(digestData, privateKey);

                PKCS7SignedData p7 = new PKCS7SignedData(this.session);

                X509Cert[] certs = new X509Cert[1];

                certs[0] = this.x509Cert;

                Mechanism mechanism = Mechanisms.M_SHA1_RSA;

                // The raw RSA signature, the buffered content and the single certificate are
                // packaged into a PKCS7 signed-data structure, with the mechanism naming SHA-1
                // with RSA.
                p7SignedData = p7.packageSignedData(this.hasSourceData, null, this.sourceData, signedData, mechanism, certs);

            } catch (PKIException ex) {

                throw new SignatureException(ex.getMessage());

            } catch (Exception ex) {
                // Failures of any kind, not just PKIException, are rethrown as SignatureException.
                throw new SignatureException(ex.getMessage());
            } finally {
                // Clearing the buffer and the digest here, even on failure, keeps one signing's
                // input out of the next.
                this.sourceData = null;
                md.reset();
            }

            return p7SignedData;
        }

        /**
         * The PKCS7 structure, not digestData, decides the result; updates here only fill the
         * buffer used for detached checks.
         */
        @Override
        protected boolean engineVerify(byte[] sigBytes)
                throws SignatureException {

            try {

                PKCS7SignedData p7 = new PKCS7SignedData(this.session);

                // Parses the DER input before any key check, so malformed input fails here.
                p7.loadDERData(sigBytes);

                // 签名者证书的公钥须是 initVerify 所给的公钥
                if (!Arrays.areEqual(this.publicKey.getEncoded(), p7.getSignerX509Cert().getPublicKey().getEncoded())) {
                    return false;
                }

                // hasSourceData comes from engineSetParameter, so the verifier must set the same
                // flag the signer used.
                if (this.hasSourceData) {

                    return p7.verifyP7SignedDataAttach();

                } else {

                    // For the other case the caller must have passed the original content through
                    // update before calling verify.
                    return p7.verifyP7SignedData(this.sourceData);
                }

            } catch (PKIException ex) {

                // Only PKIException is converted; other runtime exceptions reach the caller
                // unchanged.
                throw new SignatureException(ex.getMessage());
            } finally {
                // Runs on every exit, including the early false return for a key mismatch, so the
                // next verify starts with an empty buffer.
                this.sourceData = null;
                md.reset();
            }

        }

    }

    //Feature in PKCS7
    public static class SHA256withRSAinPKCS7Wrapping extends RSASignatureImpl.SHA256withRSA {

        /**
         * Same fields and flow as the SHA-1 PKCS7 engine, built on SHA-256 and its identifier.
         */
        protected byte[] sourceData;

        protected AlgorithmParameterImpl algParamImpl;

        protected boolean hasSourceData;

        protected X509Cert x509Cert;

        protected boolean isDERCoding;

        /**
         * This class has its own static session, separate from the other PKCS7 engines, opened
         * when this class first loads.
         */
        static protected Session session = null;

        static {

            try {

                JCrypto.getInstance().initialize("JSOFT_LIB", null);

                session = JCrypto.getInstance().openSession("JSOFT_LIB");

            } catch (Exception ex) {

                ex.printStackTrace();

            }
        }

        @Override
        protected void engineSetParameter(AlgorithmParameterSpec params)
                throws InvalidAlgorithmParameterException {

            // Expects the same three-element layout: source flag, signer certificate, DER flag.
            this.algParamImpl = (AlgorithmParameterImpl) params;

            this.hasSourceData = (Boolean) this.algParamImpl.algParamImpl[0];

            this.x509Cert = (X509Cert) this.algParamImpl.algParamImpl[1];
            this.isDERCoding = (Boolean) this.algParamImpl.algParamImpl[2];
        }

        @Override
        protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {

            // Buffering must happen alongside the digest update so the PKCS7 content and the
            // signed digest cover the same bytes.
            this.sourceData = Arrays.concatenate(this.sourceData, Arrays.copyOfRange(b, off, off + len));

            super.engineUpdate(b, off, len);

            if (this.isDERCoding) {
                try {
                    AlgorithmIdentifier algId = new AlgorithmIdentifier(this.OID, DERNull.INSTANCE);
                    DigestInfo dInfo = new DigestInfo(algId, digestData);
                    this.digestData = dInfo.getEncoded("DER");
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        @Override
        protected byte[] engineSign() throws SignatureException {

            byte[] p7SignedData = null;

            try {

                byte[] signedData = RSAPackageUtil.encrypt(digestData, privateKey);

                PKCS7SignedData p7 = new PKCS7SignedData(this.session);

                X509Cert[] certs = new X509Cert[1];

                certs[0] = this.x509Cert;

                // Must agree with the SHA-256 digest fed into digestData, since the mechanism
                // labels the signature inside the package.
                Mechanism mechanism = Mechanisms.M_SHA256_RSA;

                p7SignedData = p7.packageSignedData(this.hasSourceData, null, this.sourceData, signedData, mechanism, certs);

            } catch (PKIException ex) {

                throw new SignatureException(ex.getMessage());

            } catch (Exception ex) {
                throw new SignatureException(ex.getMessage());
            } finally {
                // The buffer and digest are cleared even when packaging fails.
                this.sourceData = null;
                md.reset();
            }

            return p7SignedData;
        }

        @Override
        protected boolean engineVerify(byte[] sigBytes)
                throws SignatureException {

            try {

                PKCS7SignedData p7 = new PKCS7SignedData(this.session);

                p7.loadDERData(sigBytes);

                // 签名者证书的公钥须是 initVerify 所给的公钥
                if (!Arrays.areEqual(this.publicKey.getEncoded(), p7.getSignerX509Cert().getPublicKey().getEncoded())) {
                    return false;
                }

                if (this.hasSourceData) {

                    return p7.verifyP7SignedDataAttach();

                } else {

                    return p7.verifyP7SignedData(this.sourceData);
                }

            } catch (PKIException ex) {

                throw new SignatureException(ex.getMessage());
            } finally {
                this.sourceData = null;
                md.reset();
            }

        }
    }

    //Feature in PKCS7
    public static class SHA512withRSAinPKCS7Wrapping extends RSASignatureImpl.SHA512withRSA {

        /**
         * Same flow as the other PKCS7 engines, using SHA-512 and its own static session.
         */
        protected byte[] sourceData;

        protected AlgorithmParameterImpl algParamImpl;

        protected boolean hasSourceData;

        protected X509Cert x509Cert;

        protected boolean isDERCoding;

        static protected Session session = null;

        static {

            try {

                JCrypto.getInstance().initialize("JSOFT_LIB", null);

                session = JCrypto.getInstance().openSession("JSOFT_LIB");

            } catch (Exception ex) {

                ex.printStackTrace();

            }
        }

        @Override
        protected void engineSetParameter(AlgorithmParameterSpec params)
                throws InvalidAlgorithmParameterException {

            this.algParamImpl = (AlgorithmParameterImpl) params;

            this.hasSourceData = (Boolean) this.algParamImpl.algParamImpl[0];

            this.x509Cert = (X509Cert) this.algParamImpl.algParamImpl[1];
            this.isDERCoding = (Boolean) this.algParamImpl.algParamImpl[2];
        }

        @Override
        protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {

            // Each call copies the whole buffer again, so memory use grows with the total input
            // length.
            this.sourceData = Arrays.concatenate(this.sourceData, Arrays.copyOfRange(b, off, off + len));

            super.engineUpdate(b, off, len);

            if (this.isDERCoding) {
                try {
                    AlgorithmIdentifier algId = new AlgorithmIdentifier(this.OID, DERNull.INSTANCE);
                    DigestInfo dInfo = new DigestInfo(algId, digestData);
                    this.digestData = dInfo.getEncoded("DER");
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        @Override
        protected byte[] engineSign() throws SignatureException {

            byte[] p7SignedData = null;

            try {

                byte[] signedData = RSAPackageUtil.encrypt(digestData, privateKey);

                PKCS7SignedData p7 = new PKCS7SignedData(this.session);

                X509Cert[] certs = new X509Cert[1];

                certs[0] = this.x509Cert;

                // SHA-512 mechanism, matching the digest computed by this engine's parent.
                Mechanism mechanism = Mechanisms.M_SHA512_RSA;

                p7SignedData = p7.packageSignedData(this.hasSourceData, null, this.sourceData, signedData, mechanism, certs);

            } catch (PKIException ex) {

                throw new SignatureException(ex.getMessage());

            } catch (Exception ex) {
                throw new SignatureException(ex.getMessage());
            } finally {
                this.sourceData = null;
                md.reset();
            }

            return p7SignedData;
        }

        @Override
        protected boolean engineVerify(byte[] sigBytes)
                throws SignatureException {

            try {

                PKCS7SignedData p7 = new PKCS7SignedData(this.session);

                p7.loadDERData(sigBytes);

                // 签名者证书的公钥须是 initVerify 所给的公钥
                if (!Arrays.areEqual(this.publicKey.getEncoded(), p7.getSignerX509Cert().getPublicKey().getEncoded())) {
                    return false;
                }

                // Picks verifyP7SignedDataAttach or detached verification with the buffered bytes,
                // as the other engines do.
                if (this.hasSourceData) {

                    return p7.verifyP7SignedDataAttach();

                } else {

                    return p7.verifyP7SignedData(this.sourceData);
                }

            } catch (PKIException ex) {

                throw new SignatureException(ex.getMessage());
            } finally {
                this.sourceData = null;
                md.reset();
            }

        }

    }

    //Feature in PKCS7
    public static class MD5withRSAinPKCS7Wrapping extends RSASignatureImpl.MD5withRSA {

        /**
         * Same flow as the other PKCS7 engines, using MD5 and its own static session.
         */
        protected byte[] sourceData;

        protected AlgorithmParameterImpl algParamImpl;

        protected boolean hasSourceData;

        protected X509Cert x509Cert;

        protected boolean isDERCoding;

        static protected Session session = null;

        static {

            try {

                JCrypto.getInstance().initialize("JSOFT_LIB", null);

                session = JCrypto.getInstance().openSession("JSOFT_LIB");

            } catch (Exception ex) {

                ex.printStackTrace();

            }
        }

        @Override
        protected void engineSetParameter(AlgorithmParameterSpec params)
                throws InvalidAlgorithmParameterException {

            this.algParamImpl = (AlgorithmParameterImpl) params;

            this.hasSourceData = (Boolean) this.algParamImpl.algParamImpl[0];

            this.x509Cert = (X509Cert) this.algParamImpl.algParamImpl[1];
            this.isDERCoding = (Boolean) this.algParamImpl.algParamImpl[2];
        }

        @Override
        protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {

            this.sourceData = Arrays.concatenate(this.sourceData, Arrays.copyOfRange(b, off, off + len));

            super.engineUpdate(b, off, len);

            // With the flag on, the MD5 digest is replaced by its DigestInfo after each update, as
            // in the other engines.
            if (this.isDERCoding) {
                try {
                    AlgorithmIdentifier algId = new AlgorithmIdentifier(this.OID, DERNull.INSTANCE);
                    DigestInfo dInfo = new DigestInfo(algId, digestData);
                    this.digestData = dInfo.getEncoded("DER");
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        @Override
        protected byte[] engineSign() throws SignatureException {

            byte[] p7SignedData = null;

            try {

                byte[] signedData = RSAPackageUtil.encrypt(digestData, privateKey);

                PKCS7SignedData p7 = new PKCS7SignedData(this.session);

                X509Cert[] certs = new X509Cert[1];

                certs[0] = this.x509Cert;

                // MD5 mechanism, matching the digest fed into digestData by this engine's parent.
                Mechanism mechanism = Mechanisms.M_MD5_RSA;

                p7SignedData = p7.packageSignedData(this.hasSourceData, null, this.sourceData, signedData, mechanism, certs);

            } catch (PKIException ex) {

                throw new SignatureException(ex.getMessage());

            } catch (Exception ex) {
                throw new SignatureException(ex.getMessage());
            } finally {
                this.sourceData = null;
                md.reset();
            }

            return p7SignedData;
        }

        @Override
        protected boolean engineVerify(byte[] sigBytes)
                throws SignatureException {

            try {

                PKCS7SignedData p7 = new PKCS7SignedData(this.session);

                p7.loadDERData(sigBytes);

                // 签名者证书的公钥须是 initVerify 所给的公钥
                if (!Arrays.areEqual(this.publicKey.getEncoded(), p7.getSignerX509Cert().getPublicKey().getEncoded())) {
                    return false;
                }

                if (this.hasSourceData) {

                    return p7.verifyP7SignedDataAttach();

                } else {

                    // Detached check: succeeds only if the bytes passed through update match the
                    // content that was signed.
                    return p7.verifyP7SignedData(this.sourceData);
                }

            } catch (PKIException ex) {

                throw new SignatureException(ex.getMessage());
            } finally {
                // Reset on every exit so a failed verify does not leave data in the buffer or
                // digest.
                this.sourceData = null;
                md.reset();
            }

        }

    }

}
