package cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric;

import org.bouncycastle.jcajce.provider.config.ConfigurableProvider;
import org.bouncycastle.jcajce.provider.util.AsymmetricAlgorithmProvider;

/**
 * Registers the SM2 algorithms with the provider.
 */

public final class
        SM2 {
    /**
     * Static fields are set in textual order, and the cache field below has no initializer, so the
     * class stored here is kept. The result is the spi package name plus a trailing dot.
     */
    private static final String PREFIX = (SM2.algorithmParametersSpiClass == null ? (SM2.algorithmParametersSpiClass = classForName("cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.AlgorithmParametersSpi")) : SM2.algorithmParametersSpiClass).getPackage().getName() + ".";

    static Class algorithmParametersSpiClass;

    static Class keyFactorySpiClass;
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Rethrows as an Error so field initializers can call this, with the original
            // exception kept as the cause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
    public static class Mappings
            extends AsymmetricAlgorithmProvider {
        public Mappings() {
        }

        public void configure(ConfigurableProvider provider) {

            // Every alias below targets the exact registered name, so renaming a primary entry
            // means updating its aliases too.
            provider.addAlgorithm("KeyAgreement.SM2", PREFIX + "KeyAgreementSpi$SM2DH");
            provider.addAlgorithm("Alg.Alias.KeyAgreement.SM2DH", "SM2");
            provider.addAlgorithm("Alg.Alias.KeyAgreement.SM2ECDH", "SM2");
            provider.addAlgorithm("Alg.Alias.KeyAgreement.SM2ECDHE", "SM2");


            // The key factory is resolved from the ec package, not the SM2 spi package used by
            // PREFIX.
            String PREFIX_KeyFactory = (keyFactorySpiClass == null ? (keyFactorySpiClass = classForName("cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.ec.KeyFactorySpi")) : keyFactorySpiClass).getPackage().getName() + ".";

            provider.addAlgorithm("KeyFactory.SM2", PREFIX_KeyFactory + "KeyFactorySpi$SM2");

            provider.addAlgorithm("KeyPairGenerator.SM2", PREFIX + "KeyPairGeneratorSpi$SM2");

            provider.addAlgorithm("KeyPairGenerator.SM2ECDSA", PREFIX + "KeyPairGeneratorSpi$SM2ECDSA");
            provider.addAlgorithm("KeyPairGenerator.SM2ECDH", PREFIX + "KeyPairGeneratorSpi$SM2ECDH");

            provider.addAlgorithm("Cipher.SM2", PREFIX + "CipherSpi");

            provider.addAlgorithm("Signature.NONEwithSM2DSA", PREFIX + "SignatureSpi$SM2DSAnone");
            provider.addAlgorithm("Signature.SM3WITHSM2", PREFIX + "SignatureSpi$SM2DSA");

            provider.addAlgorithm("Alg.Alias.Signature.NONEwithSM2", "NONEwithSM2DSA");

            provider.addAlgorithm("Alg.Alias.Signature.SM2", "SM3WITHSM2");
            provider.addAlgorithm("Alg.Alias.Signature.SM2DSA", "SM3WITHSM2");
            provider.addAlgorithm("Alg.Alias.Signature.SM2withSM3", "SM3WITHSM2");

            // The dotted OID alias lets lookup by object identifier reach the same signature as
            // SM3WITHSM2.
            provider.addAlgorithm("Alg.Alias.Signature.1.2.156.10197.1.501", "SM3WITHSM2");

            provider.addAlgorithm("AlgorithmParameters.SM2", PREFIX + "AlgorithmParametersSpi$SM2");

            provider.addAlgorithm("Alg.Alias.AlgorithmParameters.SM2DSA", "SM2");

            provider.addAlgorithm("Alg.Alias.AlgorithmParameters.SM3WITHSM2", "SM2");
            provider.addAlgorithm("Alg.Alias.AlgorithmParameters.SM2WITHSM3", "SM2");

            provider.addAlgorithm("Alg.Alias.AlgorithmParameters.1.2.156.10197.1.501", "SM2");

        }
    }
}
