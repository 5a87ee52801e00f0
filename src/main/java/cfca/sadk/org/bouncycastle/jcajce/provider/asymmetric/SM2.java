/*
 * Registers SM2 key agreement, key factory, key pair generation, cipher, signature and algorithm
 * parameter services with a configurable provider by mapping each service name to an SPI class
 * name. Alias entries map further names onto those primary names. Most class names are built from
 * the package of AlgorithmParametersSpi, while the key factory uses the package of the ec
 * KeyFactorySpi. No SPI is created here; the provider resolves each class name when that service
 * is requested.
 */
package cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric;

import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.ec.KeyFactorySpi;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.AlgorithmParametersSpi;
import org.bouncycastle.jcajce.provider.config.ConfigurableProvider;
import org.bouncycastle.jcajce.provider.util.AsymmetricAlgorithmProvider;

/**
 * Registers the SM2 algorithms with the provider.
 */

public final class
        SM2 {
    /**
     * The spi package name plus a trailing dot.
     */
    private static final String PREFIX = AlgorithmParametersSpi.class.getPackage().getName() + ".";

    public static class Mappings
            extends AsymmetricAlgorithmProvider {
        public Mappings() {
        }

        public void configure(ConfigurableProvider provider) {

            // The "$" separator names a nested class by its binary name, which the provider needs
            // to load it.
            provider.addAlgorithm("KeyAgreement.SM2", PREFIX + "KeyAgreementSpi$SM2DH");
            // Each alias targets the primary name "SM2", so SM2DH, SM2ECDH and SM2ECDHE all
            // resolve to the same SPI.
            provider.addAlgorithm("Alg.Alias.KeyAgreement.SM2DH", "SM2");
            provider.addAlgorithm("Alg.Alias.KeyAgreement.SM2ECDH", "SM2");
            provider.addAlgorithm("Alg.Alias.KeyAgreement.SM2ECDHE", "SM2");


            // The key factory lives in a different package, so it needs its own prefix rather than
            // PREFIX.
            String PREFIX_KeyFactory = KeyFactorySpi.class.getPackage().getName() + ".";

            provider.addAlgorithm("KeyFactory.SM2", PREFIX_KeyFactory + "KeyFactorySpi$SM2");

            provider.addAlgorithm("KeyPairGenerator.SM2", PREFIX + "KeyPairGeneratorSpi$SM2");

            // These are distinct nested generator classes registered under separate names beside
            // the plain SM2 generator.
            provider.addAlgorithm("KeyPairGenerator.SM2ECDSA", PREFIX + "KeyPairGeneratorSpi$SM2ECDSA");
            provider.addAlgorithm("KeyPairGenerator.SM2ECDH", PREFIX + "KeyPairGeneratorSpi$SM2ECDH");

            provider.addAlgorithm("Cipher.SM2", PREFIX + "CipherSpi");

            // Under JCA naming, "NONEwith" marks a signature that applies no digest of its own, so
            // it gets a separate SPI from SM3WITHSM2.
            provider.addAlgorithm("Signature.NONEwithSM2DSA", PREFIX + "SignatureSpi$SM2DSAnone");
            provider.addAlgorithm("Signature.SM3WITHSM2", PREFIX + "SignatureSpi$SM2DSA");

            provider.addAlgorithm("Alg.Alias.Signature.NONEwithSM2", "NONEwithSM2DSA");

            // These aliases all resolve to the SM3 digest variant, so a lookup by plain "SM2"
            // returns a signature that hashes its input.
            provider.addAlgorithm("Alg.Alias.Signature.SM2", "SM3WITHSM2");
            provider.addAlgorithm("Alg.Alias.Signature.SM2DSA", "SM3WITHSM2");
            provider.addAlgorithm("Alg.Alias.Signature.SM2withSM3", "SM3WITHSM2");

            // The dotted-OID alias lets a lookup by an algorithm identifier's OID reach the same
            // signature.
            provider.addAlgorithm("Alg.Alias.Signature.1.2.156.10197.1.501", "SM3WITHSM2");

            provider.addAlgorithm("AlgorithmParameters.SM2", PREFIX + "AlgorithmParametersSpi$SM2");

            provider.addAlgorithm("Alg.Alias.AlgorithmParameters.SM2DSA", "SM2");

            // The parameter aliases mirror the signature names, so parameters can be looked up by
            // the same name used for the signature.
            provider.addAlgorithm("Alg.Alias.AlgorithmParameters.SM3WITHSM2", "SM2");
            provider.addAlgorithm("Alg.Alias.AlgorithmParameters.SM2WITHSM3", "SM2");

            provider.addAlgorithm("Alg.Alias.AlgorithmParameters.1.2.156.10197.1.501", "SM2");

        }
    }
}
