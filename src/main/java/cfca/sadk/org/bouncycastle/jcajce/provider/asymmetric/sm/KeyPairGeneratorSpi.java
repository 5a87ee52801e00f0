/*
 * The constructor initialises each instance for 256-bit keys, which initialize(int, SecureRandom)
 * turns into the named curve sm2p256v1, so a generator works without any setup by the caller.
 * Callers can still re-initialise it with other EC parameters through the inherited spec-based
 * method. The three nested classes differ only in the algorithm name they pass up.
 */
package cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Key pair generator for SM2: EC key pairs on sm2p256v1 unless initialised with other EC
 * parameters; the keys carry the generator's algorithm name.
 */
public class KeyPairGeneratorSpi
        extends org.bouncycastle.jcajce.provider.asymmetric.ec.KeyPairGeneratorSpi.EC {

    protected KeyPairGeneratorSpi(String algorithm) {
        super(algorithm, BouncyCastleProvider.CONFIGURATION);
        // Initialising here lets generateKeyPair run with no setup by the caller; a new
        // SecureRandom is used until the caller supplies one.
        initialize(256, new SecureRandom());
    }

    /** The only SM2 key size, 256 bits, is the sm2p256v1 curve. */
    public void initialize(int strength, SecureRandom random) {
        // Any other size, for example 384, fails here before any curve is looked up.
        if (strength != 256) {
            throw new InvalidParameterException("SM2 keys are 256 bits, not " + strength);
        }
        try {
            initialize(new ECGenParameterSpec("sm2p256v1"), random);
        } catch (InvalidAlgorithmParameterException e) {
            // The checked exception from the spec-based initialize becomes the unchecked one this
            // overload may throw; only its message is kept.
            throw new InvalidParameterException(e.getMessage());
        }
    }

    public static class SM2
            extends KeyPairGeneratorSpi {
        public SM2() {
            super("SM2");
        }
    }

    public static class SM2ECDSA
            extends KeyPairGeneratorSpi {
        public SM2ECDSA() {
            super("SM2ECDSA");
        }
    }

    public static class SM2ECDH
            extends KeyPairGeneratorSpi {
        public SM2ECDH() {
            super("SM2ECDH");
        }
    }
}
