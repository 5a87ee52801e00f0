package cfca.sadk.algorithm.sm2;

/**
 * SM4分组密码（BouncyCastle 实现）。
 */
public class SM4Engine extends org.bouncycastle.crypto.engines.SM4Engine
{
}
