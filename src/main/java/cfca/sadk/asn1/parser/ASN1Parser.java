/*
 * Turns any ASN.1 object into its DER bytes, going through its primitive form so that constructed
 * and tagged objects come out in canonical encoding.
 */
package cfca.sadk.asn1.parser;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;

/**
 * ASN.1 对象的编码。
 */
public final class ASN1Parser
{
	private ASN1Parser()
	{
	}

	/** DER 编码 */
	public static byte[] parseDERObj2Bytes(ASN1Encodable obj) throws IOException
	{
		return obj.toASN1Primitive().getEncoded(ASN1Encoding.DER);
	}
}
