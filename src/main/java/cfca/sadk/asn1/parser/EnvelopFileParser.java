/*
 * Finds the recipient set and the encrypted-content element of a file-based enveloped message by
 * walking its tag-length headers with random access, so large files never have to be loaded. Call
 * parser() once after construction. It fills the two node fields that the getters return, and both
 * stay null until it succeeds. parse recurses through constructed elements, starting each child
 * where the previous one ended, and handles both definite and indefinite lengths.
 */
package cfca.sadk.asn1.parser;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 数字信封文件（ContentInfo 包着 EnvelopedData）的解析：按偏移读出各节点的标签与长度（定长或不定长），
 * 不把内容读入内存；取出 recipientInfos 集合与 EncryptedContentInfo 两个节点。
 */
public class EnvelopFileParser
{
	private final File file;

	private ASN1Node receiver_node;

	private ASN1Node encrypted_node;

	public EnvelopFileParser(File file)
	{
		this.file = file;
	}

	public void parser() throws IOException
	{
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		try {
			// ContentInfo { contentType, [0] { EnvelopedData } }
			ASN1Node root = parse(raf, 0);
			// Child 1 of ContentInfo is the explicit [0] wrapper, and its single child is
			// EnvelopedData. A missing level throws IndexOutOfBoundsException, which is reported
			// below as a non-envelope file.
			ASN1Node envelopedData = root.childNodes.get(1).childNodes.get(0);
			for (ASN1Node node : envelopedData.childNodes) {
				// The first SET is taken as recipientInfos, and only a SEQUENCE after it counts as
				// EncryptedContentInfo, so the leading INTEGER version and a [0] originatorInfo
				// are passed over.
				if (receiver_node == null && node.tag == 0x31) {
					receiver_node = node;
				} else if (receiver_node != null && encrypted_node == null && node.tag == 0x30) {
					encrypted_node = node;
				}
			}
			if (encrypted_node == null) {
				throw new IOException("not an enveloped data file");
			}
		} catch (IndexOutOfBoundsException e) {
			throw new IOException("not an enveloped data file", e);
		} finally {
			raf.close();
		}
	}

	private ASN1Node parse(RandomAccessFile raf, long pos) throws IOException
	{
		raf.seek(pos);
		ASN1Node node = new ASN1Node(file, pos);
		node.tag = raf.readUnsignedByte();
		// When the low five bits are all set, the tag number is in the following bytes; they are
		// skipped up to and including the one whose top bit is clear.
		if ((node.tag & 0x1f) == 0x1f) {
			while ((raf.readUnsignedByte() & 0x80) != 0) {
			}
		}
		int b = raf.readUnsignedByte();
		long len = b;
		// 0x80 marks indefinite length, which is kept as -1. A larger byte gives the count of
		// length bytes, so 0x82 0x01 0x00 yields 256.
		if (b == 0x80) {
			len = -1;
		} else if (b > 0x80) {
			len = 0;
			for (int i = 0; i < (b & 0x7f); i++) {
				len = (len << 8) | raf.readUnsignedByte();
			}
		}
		node.contentOffset = raf.getFilePointer();
		if ((node.tag & 0x20) == 0) {
			// A primitive element must have a definite length that ends inside the file.
			if (len < 0 || node.contentOffset + len > raf.length()) {
				throw new IOException("bad length at " + pos);
			}
			node.contentLength = len;
			node.length = node.contentOffset + len - pos;
			return node;
		}
		long p = node.contentOffset;
		// A definite length stops when the children fill the content. An indefinite length stops
		// at the two zero end-of-contents bytes.
		while (len < 0 ? !endOfContents(raf, p) : p < node.contentOffset + len) {
			ASN1Node child = parse(raf, p);
			node.childNodes.add(child);
			p = child.offset + child.length;
		}
		node.contentLength = p - node.contentOffset;
		// For an indefinite length, the two end-of-contents bytes count in the total length but
		// not in contentLength.
		node.length = (len < 0 ? p + 2 : p) - pos;
		return node;
	}

	private static boolean endOfContents(RandomAccessFile raf, long pos) throws IOException
	{
		raf.seek(pos);
		return raf.readUnsignedByte() == 0 && raf.readUnsignedByte() == 0;
	}

	public ASN1Node getReceiver_node()
	{
		return receiver_node;
	}

	public ASN1Node getEncrypted_node()
	{
		return encrypted_node;
	}
}
