package cfca.sadk.algorithm.sm2;

/**
 * SM3杂凑算法（BouncyCastle 实现）。
 */
public class SM3Digest extends org.bouncycastle.crypto.digests.SM3Digest
{
}
