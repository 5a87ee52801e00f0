/*
 * Binds BouncyCastle's EC key agreement to a fixed primitive for each nested class; SM2DH supplies
 * plain ECDH, so the protected constructor only chooses the name and the agreement.
 */
package cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm;

import org.bouncycastle.crypto.BasicAgreement;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;

/**
 * Key agreement for SM2 keys: elliptic-curve Diffie-Hellman on the keys' curve (sm2p256v1); the
 * secret is the x coordinate of the shared point, with no key derivation.
 */
public class KeyAgreementSpi
        extends org.bouncycastle.jcajce.provider.asymmetric.ec.KeyAgreementSpi {

    protected KeyAgreementSpi(String kaAlgorithm, BasicAgreement agreement) {
        // Passing null as the key derivation function is what leaves the agreed secret underived;
        // supplying one here would change every SM2DH output.
        super(kaAlgorithm, agreement, null);
    }

    public static class SM2DH
            extends KeyAgreementSpi {
        public SM2DH() {
            super("SM2DH", new ECDHBasicAgreement());
        }
    }
}
