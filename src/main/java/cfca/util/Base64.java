package cfca.util;

/**
 * Base64编解码
 */
public final class Base64 extends org.bouncycastle.util.encoders.Base64
{
}
