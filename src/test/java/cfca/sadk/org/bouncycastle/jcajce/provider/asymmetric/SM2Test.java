/*
 * Checks what SM2.Mappings registers by loading it into a provider of its own and using each
 * service through the JCA: key pair generation and key factory, signatures with and without the
 * SM3(Z||M) step, encryption that Bouncy Castle's SM2Engine can read, key agreement and algorithm
 * parameters. Every lookup names provider P, so no other installed provider can answer. digestZM
 * recomputes the signed digest by hand to link the bare and full signature forms.
 */
package cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric;

import static org.junit.Assert.*;

import java.security.*;
import java.security.interfaces.ECPublicKey;
import java.security.spec.*;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jcajce.provider.config.ConfigurableProvider;
import org.bouncycastle.jcajce.provider.util.AsymmetricKeyInfoConverter;
import org.bouncycastle.math.ec.ECFieldElement;
import org.bouncycastle.math.ec.ECPoint;
import org.junit.Test;

public class SM2Test {
    /** A provider holding only what SM2.Mappings registers. */
    static class MappedProvider extends Provider implements ConfigurableProvider {
        /**
         * configure runs in the constructor, so P is filled before any test uses it.
         */
        MappedProvider() { super("SM2Mapped", 1.0, "test"); new SM2.Mappings().configure(this); }
        public void addAlgorithm(String key, String value) { put(key, value); }
        /**
         * OID registrations are stored as type.oid keys mapped to the given name.
         */
        public void addAlgorithm(String type, ASN1ObjectIdentifier oid, String name) { put(type + "." + oid, name); }
        public boolean hasAlgorithm(String type, String name) { return containsKey(type + "." + name); }
        /**
         * Parameters, key info converters and attributes are dropped.
         */
        public void setParameter(String name, Object value) { }
        public void addKeyInfoConverter(ASN1ObjectIdentifier oid, AsymmetricKeyInfoConverter c) { }
        public void addAttributes(String key, Map<String, String> attributes) { }
    }

    static final Provider P = new MappedProvider();
    static final X9ECParameters CURVE = GMNamedCurves.getByName("sm2p256v1");
    static final byte[] MSG = "message".getBytes();

    static KeyPair keyPair() throws Exception {
        return KeyPairGenerator.getInstance("SM2", P).generateKeyPair();
    }

    @Test
    public void keyPairGeneratorAndKeyFactory() throws Exception {
        PublicKey pub = keyPair().getPublic();
        // The order equals that of sm2p256v1, so the default key lies on the SM2 curve.
        assertEquals(CURVE.getN(), ((ECPublicKey) pub).getParams().getOrder());
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("SM2ECDSA", P);
        kpg.initialize(256); // sm2p256v1, not the NIST curve EC gives for 256
        assertEquals(CURVE.getN(), ((ECPublicKey) kpg.generateKeyPair().getPublic()).getParams().getOrder());
        // A round trip through the X.509 SubjectPublicKeyInfo encoding must keep the bytes and
        // report SM2 as the algorithm.
        PublicKey decoded = KeyFactory.getInstance("SM2", P).generatePublic(new X509EncodedKeySpec(pub.getEncoded()));
        assertEquals("SM2", decoded.getAlgorithm());
        assertArrayEquals(pub.getEncoded(), decoded.getEncoded());
    }

    /** e = SM3(Z||M), Z over the default user id, the curve and the key (GM/T 0003.2). */
    static byte[] digestZM(PublicKey pub) {
        SM3Digest d = new SM3Digest();
        byte[] id = "1234567812345678".getBytes(), z = new byte[32];
        // 0 and 128 form the two-byte big-endian bit length of the 16-byte id, 16 * 8 = 128.
        d.update((byte) 0);
        d.update((byte) 128);
        d.update(id, 0, 16);
        ECPoint g = CURVE.getG(), q = ((BCECPublicKey) pub).getQ();
        for (ECFieldElement f : new ECFieldElement[]{CURVE.getCurve().getA(), CURVE.getCurve().getB(),
                g.getAffineXCoord(), g.getAffineYCoord(), q.getAffineXCoord(), q.getAffineYCoord()}) {
            // Each coefficient and coordinate is written as 32 bytes, the field size of the
            // 256-bit curve.
            d.update(f.getEncoded(), 0, 32);
        }
        // doFinal writes Z into z and resets the digest, so the next updates start e = SM3(Z ||
        // MSG) in the same array.
        d.doFinal(z, 0);
        d.update(z, 0, 32);
        d.update(MSG, 0, MSG.length);
        d.doFinal(z, 0);
        return z;
    }

    static Signature sig(String alg, Key key, byte[] data) throws Exception {
        Signature s = Signature.getInstance(alg, P);
        if (key instanceof PrivateKey) {
            s.initSign((PrivateKey) key);
        } else {
            s.initVerify((PublicKey) key);
        }
        s.update(data);
        return s;
    }

    @Test
    public void signatures() throws Exception {
        KeyPair kp = keyPair();
        byte[] sm3 = sig("SM3WITHSM2", kp.getPrivate(), MSG).sign();
        assertTrue(sig("SM2", kp.getPublic(), MSG).verify(sm3));
        // keyPair() makes a new, unrelated pair, so its public key must fail.
        assertFalse(sig("SM2", keyPair().getPublic(), MSG).verify(sm3));
        // the bare form works on e = SM3(Z||M) of the full form, both ways
        byte[] e = digestZM(kp.getPublic());
        assertTrue(sig("NONEwithSM2", kp.getPublic(), e).verify(sm3));
        assertTrue(sig("SM3WITHSM2", kp.getPublic(), MSG).verify(sig("NONEwithSM2DSA", kp.getPrivate(), e).sign()));
        // Flipping one bit of e must break the bare verification.
        e[0] ^= 1;
        assertFalse(sig("NONEwithSM2", kp.getPublic(), e).verify(sm3));
    }

    @Test
    public void cipher() throws Exception {
        KeyPair kp = keyPair();
        // The same Cipher object is reinitialized below for decryption.
        Cipher c = Cipher.getInstance("SM2", P);
        c.init(Cipher.ENCRYPT_MODE, kp.getPublic());
        byte[] enc = c.doFinal(MSG);
        c.init(Cipher.DECRYPT_MODE, kp.getPrivate());
        assertArrayEquals(MSG, c.doFinal(enc));
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2); // the layout: C1||C3||C2
        engine.init(false, ECUtil.generatePrivateKeyParameter(kp.getPrivate()));
        assertArrayEquals(MSG, engine.processBlock(enc, 0, enc.length));
    }

    static byte[] agree(String alg, KeyPair own, KeyPair other) throws Exception {
        KeyAgreement ka = KeyAgreement.getInstance(alg, P);
        ka.init(own.getPrivate());
        // One phase with lastPhase true, as two-party agreement needs only the peer's public key.
        ka.doPhase(other.getPublic(), true);
        return ka.generateSecret();
    }

    @Test
    public void keyAgreement() throws Exception {
        KeyPair a = keyPair(), b = keyPair();
        // Each side uses its own private key and the other's public key, under the two names SM2
        // and SM2ECDHE, and both must reach the same secret.
        assertArrayEquals(agree("SM2", a, b), agree("SM2ECDHE", b, a));
    }

    @Test
    public void algorithmParameters() throws Exception {
        AlgorithmParameters params = AlgorithmParameters.getInstance("SM2", P);
        // Named-curve parameters encoded by the SM2 service load under the SM3WITHSM2 name, and
        // the recovered order shows the curve survived.
        params.init(new ECGenParameterSpec("sm2p256v1"));
        AlgorithmParameters loaded = AlgorithmParameters.getInstance("SM3WITHSM2", P);
        loaded.init(params.getEncoded());
        assertEquals(CURVE.getN(), loaded.getParameterSpec(ECParameterSpec.class).getOrder());
    }
}
