/*
 * Both signature classes use DSABase's update, sign and verify flow. SM2DSA is BouncyCastle's
 * SM3-with-SM2 signature, unchanged. SM2DSAnone sends the input through a NullDigest, so the bytes
 * given to update reach SM2Core unchanged as e. SM2Core stores the key it gets in init and leaves
 * the arithmetic to BCSoftSM2, so init must come before sign or verify.
 */
package cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DSAExt;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.NullDigest;
import org.bouncycastle.crypto.params.ECKeyParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.DSAEncoding;
import org.bouncycastle.crypto.signers.StandardDSAEncoding;
import org.bouncycastle.jcajce.provider.asymmetric.ec.GMSignatureSpi;
import org.bouncycastle.jcajce.provider.asymmetric.util.DSABase;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;

import cfca.sadk.algorithm.sm2.SM2Result;
import cfca.sadk.lib.crypto.bcsoft.BCSoftSM2;

/**
 * SM2 signatures (GM/T 0003.2), DER SEQUENCE {r, s}. SM2DSA signs SM3(Z||M) with the default user
 * id (BouncyCastle's SM2Signer); SM2DSAnone signs the given bytes as the digest e itself.
 */
public class SignatureSpi
        extends DSABase {

    protected SignatureSpi(Digest digest, DSAExt signer, DSAEncoding encoding) {
        super(digest, signer, encoding);
    }

    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        // Resetting drops any bytes left from an earlier use, so a re-initialised object starts
        // with empty input.
        digest.reset();
        signer.init(false, ECUtil.generatePublicKeyParameter(publicKey));
    }

    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        digest.reset();
        // appRandom is DSABase's random source, but SM2Core unwraps the ParametersWithRandom
        // again, so the random source never reaches BCSoftSM2.
        signer.init(true, new ParametersWithRandom(ECUtil.generatePrivateKeyParameter(privateKey), appRandom));
    }

    public static class SM2DSA
            extends GMSignatureSpi.sm3WithSM2 {
    }

    public static class SM2DSAnone
            extends SignatureSpi {
        public SM2DSAnone() {
            // NullDigest hands on the collected input unchanged, so callers must pass the digest e
            // they have already computed, which is 32 bytes for an SM3 digest.
            super(new NullDigest(), new SM2Core(), StandardDSAEncoding.INSTANCE);
        }
    }

    /** The SM2 signing steps on a given digest e, done by the kit's BCSoftSM2. */
    private static class SM2Core
            implements DSAExt {
        /**
         * Set by init and null until then, so getOrder, generateSignature and verifySignature all
         * depend on init having run first.
         */
        private ECKeyParameters key;

        public BigInteger getOrder() {
            // The order n of the stored key's curve, taken from the key's domain parameters.
            return key.getParameters().getN();
        }

        public void init(boolean forSigning, CipherParameters param) {
            // Accepts the key on its own or inside ParametersWithRandom and keeps only the key.
            // forSigning is not stored, so the key's type decides which operation works: signing
            // casts it to a private key and verifying casts it to a public one.
            key = (ECKeyParameters) (param instanceof ParametersWithRandom ? ((ParametersWithRandom) param).getParameters() : param);
        }

        public BigInteger[] generateSignature(byte[] message) {
            SM2Result result = new SM2Result();
            // Only the private scalar d is passed to BCSoftSM2, not the key's domain parameters.
            new BCSoftSM2().sign(message, ((ECPrivateKeyParameters) key).getD(), result);
            return new BigInteger[]{result.r, result.s};
        }

        public boolean verifySignature(byte[] message, BigInteger r, BigInteger s) {
            SM2Result result = new SM2Result();
            result.r = r;
            result.s = s;
            // Q is imported into the curve of BCSoftSM2.SM2_PARAMS before the check, so its
            // coordinates are read on that curve whatever curve object the key carried.
            return new BCSoftSM2().verify(message, BCSoftSM2.SM2_PARAMS.getCurve().importPoint(((ECPublicKeyParameters) key).getQ()), result);
        }
    }
}
