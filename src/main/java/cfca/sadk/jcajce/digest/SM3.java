/*
 * Adapts BouncyCastle's SM3 digest to the JCA MessageDigestSpi interface, and each engine method
 * delegates to one digest instance.
 */
package cfca.sadk.jcajce.digest;

import java.security.MessageDigestSpi;

import org.bouncycastle.crypto.digests.SM3Digest;

/**
 * SM3 消息摘要（SADKProvider 注册为 "MessageDigest.SM3"），运算由 BouncyCastle 的 SM3 完成。
 */
public class SM3 extends MessageDigestSpi {

    private final SM3Digest digest = new SM3Digest();

    protected int engineGetDigestLength() {
        return digest.getDigestSize();
    }

    protected void engineUpdate(byte input) {
        digest.update(input);
    }

    protected void engineUpdate(byte[] input, int offset, int len) {
        digest.update(input, offset, len);
    }

    protected byte[] engineDigest() {
        byte[] out = new byte[digest.getDigestSize()];
        // BouncyCastle's doFinal also resets the digest, so the engine is ready for a new message
        // without engineReset.
        digest.doFinal(out, 0);
        return out;
    }

    protected void engineReset() {
        digest.reset();
    }
}
