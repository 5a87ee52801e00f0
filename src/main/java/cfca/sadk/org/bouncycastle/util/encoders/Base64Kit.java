package cfca.sadk.org.bouncycastle.util.encoders;

import org.bouncycastle.util.encoders.Base64;

/**
 * Base64编解码，交由 BouncyCastle 的 Base64 完成；解码时忽略空白。
 */
public class Base64Kit
{
    protected Base64Kit()
    {
    }

    public static byte[] encode(byte[] data)
    {
        return Base64.encode(data);
    }

    public static String toBase64String(byte[] data)
    {
        return Base64.toBase64String(data);
    }

    public static byte[] decode(byte[] data)
    {
        return Base64.decode(data);
    }

    public static byte[] decode(String data)
    {
        return Base64.decode(data);
    }
}
