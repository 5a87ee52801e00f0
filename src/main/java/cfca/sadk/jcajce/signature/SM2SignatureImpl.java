/*
 * Produces SM2 signatures over an SM3 digest through the JCA SignatureSpi contract. Subclasses
 * feed message bytes into the shared digest `md` in engineUpdate. engineSign and engineVerify then
 * finish that digest and pass the 32-byte result to BCSoftSM2, with the private scalar or the
 * public point. The raw form is r followed by s, 64 bytes in total. The Z variants first hash a Z
 * value built from the public key, once per message, gated by `mdReset`; because their update
 * reads the keys, init must come before update. The OCTET_Z variant carries r and s as a DER
 * SEQUENCE of two INTEGERs.
 */
package cfca.sadk.jcajce.signature;

import cfca.sadk.algorithm.common.PKCSObjectIdentifiers;
import cfca.sadk.algorithm.sm2.SM2HashZValue;
import cfca.sadk.algorithm.sm2.SM2PrivateKey;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.algorithm.sm2.SM2Result;
import cfca.sadk.algorithm.util.BigIntegerUtil;
import cfca.sadk.lib.crypto.bcsoft.BCSoftSM2;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;

/**
 * The implementation of sm2 signature <br />
 * The subclasses feed the message to the digest in
 * {@link SignatureSpi#engineUpdate(byte[], int, int)}; it is taken in engineSign/engineVerify <br />
 *
 */
public class SM2SignatureImpl extends SignatureSpi {

    /**
     * Accumulates the whole message across update calls; digest() both returns the hash and resets
     * it for the next message.
     */
    protected MessageDigest md;
    protected ASN1ObjectIdentifier OID;
    /**
     * True while md is at the start of a new message; set by the constructor and after every sign
     * or verify, and cleared by the Z subclass once Z has been hashed.
     */
    protected boolean mdReset;
    protected PrivateKey privateKey;
    protected PublicKey publicKey;
    /**
     * Holds the digest of the most recent sign or verify.
     */
    protected byte[] digestData;

    public SM2SignatureImpl(String digestAlgorithm, ASN1ObjectIdentifier OID) {
        this.OID = OID;
        try {
            md = MessageDigest.getInstance(digestAlgorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new ProviderException(e.getMessage());
        }
        mdReset = true;

    }

    /**
     * {@inheritDoc}
     */
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        this.publicKey = publicKey;
        // Cleared so the Z update, which prefers a private key when one is set, takes its Z from
        // this public key while verifying.
        this.privateKey = null;
    }

    /**
     * {@inheritDoc}
     */
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        // publicKey is left as it is; the Z update still uses the private key's own public key
        // while privateKey is an SM2PrivateKey.
        this.privateKey = privateKey;
    }

    /**
     * {@inheritDoc}
     */
    protected void engineUpdate(byte b) throws SignatureException {
        //下方法子类已经实现，此处无需具体实现
    }

    /**
     * {@inheritDoc}
     */
    protected void engineUpdate(byte[] input, int off, int len) throws SignatureException {
        //下方法子类已经实现，此处无需具体实现
    }

    /**
     * {@inheritDoc}
     */
    protected byte[] engineSign() throws SignatureException {

        // Fixed layout: r fills bytes 0 to 31 and s fills bytes 32 to 63.
        byte[] sign = new byte[64];
        // 取出整条消息的摘要，md 随之重置，下一条消息从头开始
        digestData = md.digest();
        // Reset before any check can throw, so the next message starts fresh (and gets its Z
        // prefix again) even if this signing fails.
        mdReset = true;

        //the digestData is null or not 32 bytes
        if (null == digestData || digestData.length != 32) {
            // An unchecked InvalidParameterException is thrown here rather than
            // SignatureException.
            throw new InvalidParameterException("the digest data is null or not 32 bytes!");
        }

        SM2PrivateKey key = null;
        if (privateKey instanceof SM2PrivateKey) {

            key = (SM2PrivateKey) privateKey;

            BCSoftSM2 bcSoftSM2 = new BCSoftSM2();
            SM2Result sm2Ret = new SM2Result();
            bcSoftSM2.sign(digestData, key.getDByInt(), sm2Ret);

            // Each value is left-padded to exactly 32 bytes, so an r with only 31 significant
            // bytes gets one leading zero byte.
            System.arraycopy(BigIntegerUtil.asUnsigned32ByteArray(sm2Ret.r), 0, sign, 0, 32);
            System.arraycopy(BigIntegerUtil.asUnsigned32ByteArray(sm2Ret.s), 0, sign, 32, 32);

        } else {
            throw new InvalidParameterException("The private key type is not sm2 type!");
        }
        return sign;

    }

    /**
     * {@inheritDoc}
     */
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {

        byte[] r = new byte[32];
        byte[] s = new byte[32];
        // The digest is taken before the key check, so md is reset even when the key type is
        // rejected.
        digestData = md.digest();
        mdReset = true;
        SM2PublicKey key = null;
        if (publicKey instanceof SM2PublicKey) {
            key = (SM2PublicKey) publicKey;
        } else {
            throw new InvalidParameterException("the key type is not SM2 public key");
        }

        //the digestData is null or not 32 bytes
        if (null == digestData || digestData.length != 32) {
            throw new InvalidParameterException("the digest data is null or not 32 bytes!");
        }

        //the signature data is null or not 64 bytes
        if (null == sigBytes || sigBytes.length != 64) {
            throw new InvalidParameterException("the signature data is null or not 64 bytes!");
        }

        // Splits the signature into r and s; BigInteger(1, ...) reads each half as unsigned
        // big-endian, so a leading 0x80 byte does not make the value negative.
        System.arraycopy(sigBytes, 0, r, 0, 32);
        System.arraycopy(sigBytes, 32, s, 0, 32);

        BCSoftSM2 sm2 = new BCSoftSM2();
        SM2Result sm2Ret = new SM2Result();
        sm2Ret.r = new BigInteger(1, r);
        sm2Ret.s = new BigInteger(1, s);
        // Checks the signature against the public point Q and the digest just computed.
        return sm2.verify(digestData, key.getQ(), sm2Ret);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unused")
    protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        // Defers to the SignatureSpi default, which throws UnsupportedOperationException.
        super.engineSetParameter(params);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings({"deprecation", "unused"})
    protected void engineSetParameter(String param, Object value)
        throws InvalidParameterException {
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings({"deprecation", "unused"})
    protected Object engineGetParameter(String param) throws InvalidParameterException {
        // No parameters are exposed.
        return null;
    }

    /*
     * The implementation of sm2 raw signature
     *
     */
    public static class SM3withRAW_SM2 extends SM2SignatureImpl {

        public SM3withRAW_SM2() {
            // The message is hashed directly with SM3, with no Z prefix, so update works even
            // before a key is set.
            super("SM3", PKCSObjectIdentifiers.sm3);
        }

        protected void engineUpdate(byte[] input, int off, int len) throws SignatureException {

            md.update(input, off, len);

        }

    }

    /*
     * The implementation of sm2-with-sm3, same as SM3withRAW_SM2
     *
     */
    public static class SM3withOCTET_SM2 extends SM3withRAW_SM2 {

    }

    /*
     * The implementation of sm2 raw signature with Z value
     *
     */
    public static class SM3withRAW_Z_SM2 extends SM2SignatureImpl {

        public SM3withRAW_Z_SM2() {

            super("SM3", PKCSObjectIdentifiers.sm3);
        }

        protected void engineUpdate(byte[] input, int off, int len) throws SignatureException {
            // A key must already be set, because Z is derived from the public key; otherwise this
            // throws SignatureException.
            if (privateKey instanceof SM2PrivateKey || publicKey instanceof SM2PublicKey) {

                // Z 只在一条消息的开头摘入一次
                if (mdReset) {
                    // 签名时取私钥对应的公钥，验签时取 publicKey
                    SM2PublicKey sm2PublicKey = privateKey instanceof SM2PrivateKey ? ((SM2PrivateKey) privateKey).getSM2PublicKey() : (SM2PublicKey) publicKey;
                    BigInteger pubX = sm2PublicKey.getPubXByInt();
                    BigInteger pubY = sm2PublicKey.getPubYByInt();
                    // Z is computed from the public coordinates, with null as the third argument.
                    byte[] z = SM2HashZValue.getZa(pubX, pubY, null);
                    md.update(z, 0, z.length);
                    // Later updates for the same message skip Z until sign or verify sets mdReset
                    // back to true.
                    mdReset = false;
                }
                md.update(input, off, len);

            } else {
                throw new SignatureException("key must be SM2PrivateKey or SM2PublicKey!");
            }
        }

    }

    /*
     * The implementation of with Z value sm2-with-sm3(DER format)
     *
     */
    public static class SM3withOCTET_Z_SM2 extends SM3withRAW_Z_SM2 {
        /**
         * Takes the raw 64-byte r and s from the Z signature and re-encodes them as DER.
         */
        protected byte[] engineSign() throws SignatureException {
            byte[] resultSigBytes = null;
            try {
                byte[] rawSignedBytes = super.engineSign();

                byte[] br = new byte[32];
                byte[] bs = new byte[32];

                System.arraycopy(rawSignedBytes, 0, br, 0, 32);
                System.arraycopy(rawSignedBytes, 32, bs, 0, 32);

                // Unsigned conversion keeps r and s positive, so DER adds a 0x00 lead byte when
                // the top bit is set (for example, an r starting 0x80 encodes as a 33-byte
                // INTEGER).
                BigInteger ir = new BigInteger(1, br);
                BigInteger is = new BigInteger(1, bs);

                ASN1EncodableVector rsV = new ASN1EncodableVector();
                ASN1Integer asn1R = new ASN1Integer(ir);
                ASN1Integer asn1S = new ASN1Integer(is);
                rsV.add(asn1R);
                rsV.add(asn1S);

                DERSequence rsSequence = new DERSequence(rsV);

                // The DEROctetString constructor DER-encodes the sequence, which can throw
                // IOException; getOctets then returns those SEQUENCE bytes, not an OCTET STRING
                // wrapper.
                DEROctetString rsStr = new DEROctetString(rsSequence);

                resultSigBytes = rsStr.getOctets();

            } catch (IOException e) {
                throw new SignatureException("SM2 Signed Failure" + e.getMessage());
            }

            return resultSigBytes;
        }

        protected boolean engineVerify(byte[] sigBytes) throws SignatureException {

            // Wrapping and unwrapping hands back the input bytes unchanged, which are then parsed
            // as the SEQUENCE; malformed input fails with runtime exceptions from parsing or
            // casting, not SignatureException.
            DEROctetString rsStr = new DEROctetString(sigBytes);

            ASN1Sequence seq = DERSequence.getInstance(rsStr.getOctets());
            // Element order is r first, then s, matching engineSign.
            ASN1Integer R = (ASN1Integer) seq.getObjectAt(0);
            ASN1Integer S = (ASN1Integer) seq.getObjectAt(1);

            // left-pad / strip the sign byte so each value is exactly 32 bytes
            byte[] r = BigIntegerUtil.asUnsigned32ByteArray(R.getPositiveValue());
            byte[] s = BigIntegerUtil.asUnsigned32ByteArray(S.getPositiveValue());

            byte[] signedData = new byte[64];
            System.arraycopy(r, 0, signedData, 0, 32);
            System.arraycopy(s, 0, signedData, 32, 32);

            // Rebuilds the raw 64-byte form so the base verify can split it and compute the
            // digest.
            return super.engineVerify(signedData);
        }
    }

}
