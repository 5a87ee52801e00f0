/*
 * read loads a whole file into memory in a single call; write creates or truncates the file and
 * then writes the whole array.
 */
package cfca.sadk.system;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * 整个文件的读写。
 */
public final class FileHelper
{
	private FileHelper()
	{
	}

	public static byte[] read(String filePath) throws IOException
	{
		return Files.readAllBytes(Paths.get(filePath));
	}

	public static void write(String filePath, byte[] data) throws IOException
	{
		OutputStream out = new FileOutputStream(filePath);
		try {
			out.write(data);
		} finally {
			// Closing in finally releases the file handle even when the write throws.
			out.close();
		}
	}
}
