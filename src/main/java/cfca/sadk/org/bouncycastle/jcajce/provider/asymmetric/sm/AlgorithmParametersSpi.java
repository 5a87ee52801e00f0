/*
 * Adds no behaviour of its own; the nested SM2 class is a concrete, separately named subclass of
 * the BouncyCastle EC parameters class.
 */
package cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm;

/**
 * AlgorithmParameters for SM2: the EC domain parameters of the key's curve (sm2p256v1), by name
 * (ECGenParameterSpec), by spec or by their X9.62 encoding, as BouncyCastle's EC parameters do.
 */
public class AlgorithmParametersSpi
        extends org.bouncycastle.jcajce.provider.asymmetric.ec.AlgorithmParametersSpi {

    public static class SM2
            extends AlgorithmParametersSpi {
    }
}
