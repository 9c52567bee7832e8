/*
 * Reads a whole file into memory as a byte array by copying its stream through a fixed 8 KB
 * buffer.
 */
package com.zl.tesseract.scanner.utils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 文件读取工具
 */
public class FileUtil {

    /**
     * 以字节读取整个文件，文件不存在或读失败时抛出IOException.
     */
    public static byte[] readFileByBytes(String filePath) throws IOException {
        try (InputStream in = new FileInputStream(filePath);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int len;
            // read returns -1 only at end of file, and each pass writes just the len bytes it
            // filled, so a short last read adds no stale bytes.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        }
    }
}
