/*
 * Each key the parent EC factory decodes is wrapped again under the algorithm name SM2, so keys
 * rebuilt from encodings or specs carry the same name as freshly generated ones; the nested SM2
 * class only gives the factory its own class name.
 */
package cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.ec;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;

/**
 * Key factory for SM2 keys: BouncyCastle's EC key factory (encoded X.509/PKCS#8 forms and EC
 * key specs), giving keys named "SM2" like those of the SM2 key pair generator.
 */
public class KeyFactorySpi
        extends org.bouncycastle.jcajce.provider.asymmetric.ec.KeyFactorySpi.EC {

    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
        // The parent returns BouncyCastle EC key objects, which makes the cast hold; the key is
        // rewrapped with only its algorithm name changed.
        return new BCECPublicKey("SM2", (BCECPublicKey) super.engineGeneratePublic(keySpec));
    }

    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
        // Same rewrapping as for public keys, here on the private key.
        return new BCECPrivateKey("SM2", (BCECPrivateKey) super.engineGeneratePrivate(keySpec));
    }

    public static class SM2
            extends KeyFactorySpi {
    }
}
