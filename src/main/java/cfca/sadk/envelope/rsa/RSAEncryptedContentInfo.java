/*
 * Builds a CMS EncryptedContentInfo whose encrypted content is read in full from a stream. An
 * RSAEncryptedInputStream supplies the ciphertext for file envelopes, and the stream is always
 * closed once it has been read.
 */
package cfca.sadk.envelope.rsa;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.util.io.Streams;

import java.io.IOException;
import java.io.InputStream;

/**
 * 文件信封的 EncryptedContentInfo：密文取自加密流（如 {@link RSAEncryptedInputStream}），读完即关闭该流。
 * BouncyCastle 的编码器要整段内容，故密文（不含明文）在写出前留在内存中。
 */
public class RSAEncryptedContentInfo extends EncryptedContentInfo {

	public RSAEncryptedContentInfo(ASN1ObjectIdentifier contentType, AlgorithmIdentifier contentEncryptionAlgorithm, InputStream encryptedStream) throws IOException {
		super(contentType, contentEncryptionAlgorithm, new DEROctetString(readAll(encryptedStream)));
	}

	/**
	 * The finally block closes the stream even when reading fails, so the underlying file is
	 * released either way.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		try {
			return Streams.readAll(in);
		} finally {
			in.close();
		}
	}
}
