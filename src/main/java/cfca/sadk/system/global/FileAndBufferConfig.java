/*
 * A single shared constant: 64 × 1024 = 65536 bytes per chunk.
 */
package cfca.sadk.system.global;

/**
 * 大文件分段处理的缓冲区大小。
 */
public final class FileAndBufferConfig
{
	public static final int BIG_FILE_BUFFER = 64 * 1024;

	private FileAndBufferConfig()
	{
	}
}
