/*
 * Records where one ASN.1 element lies in a file so its bytes can be read later without holding
 * the file in memory. EnvelopFileParser fills the offsets and lengths while it walks the encoding,
 * and getData reads the whole encoding back on demand.
 */
package cfca.sadk.asn1.parser;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件中的一个 ASN.1 节点：只记其在文件 f 中的位置（标签起点、内容起点与长度），内容按需从文件读出；
 * 构造类型的子节点在 childNodes 中。
 */
public class ASN1Node
{
	public File f;

	public List<ASN1Node> childNodes = new ArrayList<ASN1Node>();

	/** 标签字节 */
	public int tag;

	/** 节点在文件中的起点 */
	public long offset;

	/** 内容的起点与长度（不定长编码时不含结束标记） */
	public long contentOffset;

	public long contentLength;

	/** 整个编码的长度（含标签、长度与结束标记） */
	public long length;

	public ASN1Node(File f, long offset)
	{
		this.f = f;
		this.offset = offset;
	}

	/** 节点的整个编码 */
	public byte[] getData() throws IOException
	{
		RandomAccessFile raf = new RandomAccessFile(f, "r");
		try {
			// The length is cast to int, so the whole encoding must fit in one array.
			byte[] data = new byte[(int) length];
			raf.seek(offset);
			raf.readFully(data);
			return data;
		} finally {
			raf.close();
		}
	}
}
