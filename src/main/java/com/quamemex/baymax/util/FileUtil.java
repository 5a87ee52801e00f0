/*
 * Maps path strings to files and opens text writers on them, reporting failure as a null result
 * rather than an exception.
 */
package com.quamemex.baymax.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * 文件工具
 */
public class FileUtil {

    /**
     * A UTF-8 writer on the file, creating missing parent folders; null when it cannot be opened.
     */
    public static Writer getFileWriter(String path) {
        File file = getFile(path);
        // The absolute form gives a bare file name a parent, the working directory.
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return null;
        }
        try {
            // An existing file is truncated; the caller must close the writer.
            return new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static File getFile(String path) {
        return new File(path);
    }
}
