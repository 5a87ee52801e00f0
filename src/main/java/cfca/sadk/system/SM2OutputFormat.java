/*
 * Cuts a raw ciphertext at fixed offsets for a 256-bit curve and encodes the pieces again as DER.
 */
package cfca.sadk.system;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;

/**
 * SM2密文格式：原始格式 C1||C3||C2（C1 = 04||x||y，C3 为32字节杂凑）转为
 * DER 格式 SEQUENCE { INTEGER x, INTEGER y, OCTET STRING C3, OCTET STRING C2 }（GM/T 0009）。
 */
public final class SM2OutputFormat
{
	private SM2OutputFormat()
	{
	}

	public static byte[] sm2FormatEncryptedRAWBytes(byte[] raw)
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		// Byte 0, the 04 point prefix, is skipped. BigInteger(1, …) reads the 32 bytes as
		// unsigned, so a leading zero byte gives a shorter INTEGER.
		v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(raw, 1, 33))));
		v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(raw, 33, 65))));
		v.add(new DEROctetString(Arrays.copyOfRange(raw, 65, 97)));
		// C2 is everything after byte 96, so a 100-byte input gives a 3-byte C2; inputs shorter
		// than 97 bytes make copyOfRange throw.
		v.add(new DEROctetString(Arrays.copyOfRange(raw, 97, raw.length)));
		try {
			return new DERSequence(v).getEncoded("DER");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
