package cfca.sadk.util;

import cfca.sadk.org.bouncycastle.util.encoders.Base64Kit;

/**
 * Base64编解码
 */
public final class Base64 extends Base64Kit
{
}
