/*
 * The only choice made here is the engine's mode: switching it to C1C2C3 would change the order of
 * every ciphertext this class writes and expects to read.
 */
package cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm;

import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.jcajce.provider.asymmetric.ec.GMCipherSpi;

/**
 * SM2 public-key encryption (GM/T 0003.4): encrypts with the public key, decrypts with the
 * private key; the ciphertext is C1||C3||C2 (uncompressed point, SM3 hash, masked message).
 */
public class CipherSpi
        extends GMCipherSpi {

    public CipherSpi() {
        super(new SM2Engine(SM2Engine.Mode.C1C3C2));
    }
}
