package cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.CryptoServicesRegistrar;
import org.bouncycastle.crypto.DSAExt;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.NullDigest;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.DSAEncoding;
import org.bouncycastle.crypto.signers.DSAKCalculator;
import org.bouncycastle.crypto.signers.RandomDSAKCalculator;
import org.bouncycastle.crypto.signers.StandardDSAEncoding;
import org.bouncycastle.jcajce.provider.asymmetric.ec.GMSignatureSpi;
import org.bouncycastle.jcajce.provider.asymmetric.util.DSABase;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.math.ec.FixedPointCombMultiplier;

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
        digest.reset();
        signer.init(false, ECUtil.generatePublicKeyParameter(publicKey));
    }

    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        digest.reset();
        signer.init(true, new ParametersWithRandom(ECUtil.generatePrivateKeyParameter(privateKey), appRandom));
    }

    public static class SM2DSA
            extends GMSignatureSpi.sm3WithSM2 {
    }

    public static class SM2DSAnone
            extends SignatureSpi {
        public SM2DSAnone() {
            super(new NullDigest(), new SM2Core(), StandardDSAEncoding.INSTANCE);
        }
    }

    /** The SM2 signing steps on a given digest e. */
    private static class SM2Core
            implements DSAExt {
        private final DSAKCalculator kCalculator = new RandomDSAKCalculator();
        private ECKeyParameters key;

        public BigInteger getOrder() {
            return key.getParameters().getN();
        }

        public void init(boolean forSigning, CipherParameters param) {
            if (param instanceof ParametersWithRandom) {
                ParametersWithRandom withRandom = (ParametersWithRandom) param;
                key = (ECKeyParameters) withRandom.getParameters();
                kCalculator.init(getOrder(), CryptoServicesRegistrar.getSecureRandom(withRandom.getRandom()));
            } else {
                key = (ECKeyParameters) param;
            }
        }

        public BigInteger[] generateSignature(byte[] message) {
            ECDomainParameters ec = key.getParameters();
            BigInteger n = ec.getN(), e = new BigInteger(1, message);
            BigInteger d = ((ECPrivateKeyParameters) key).getD();
            BigInteger r, s;
            do {
                BigInteger k;
                do {
                    k = kCalculator.nextK();
                    ECPoint p = new FixedPointCombMultiplier().multiply(ec.getG(), k).normalize();
                    r = e.add(p.getAffineXCoord().toBigInteger()).mod(n);
                } while (r.signum() == 0 || r.add(k).equals(n));
                s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
            } while (s.signum() == 0);
            return new BigInteger[]{r, s};
        }

        public boolean verifySignature(byte[] message, BigInteger r, BigInteger s) {
            ECDomainParameters ec = key.getParameters();
            BigInteger n = ec.getN();
            if (r.signum() <= 0 || r.compareTo(n) >= 0 || s.signum() <= 0 || s.compareTo(n) >= 0) {
                return false;
            }
            BigInteger t = r.add(s).mod(n);
            if (t.signum() == 0) {
                return false;
            }
            ECPoint p = ECAlgorithms.sumOfTwoMultiplies(ec.getG(), s, ((ECPublicKeyParameters) key).getQ(), t).normalize();
            return !p.isInfinity() && new BigInteger(1, message).add(p.getAffineXCoord().toBigInteger()).mod(n).equals(r);
        }
    }
}
