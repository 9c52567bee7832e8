/*
 * Reads and writes small text files, with appendContent and deleteContent treating content as
 * newline-separated lines. Paths are plain dirPath + fileName concatenation, so dirPath must end
 * with a separator. Writes go through RandomAccessFile in "rwd" mode, which syncs file content to
 * storage on each write, and errors are swallowed.
 */
package com.jalnevio.mvc.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

public class TxtFileUtil {
    private static final String TAG = "TxtFileUtil";

    /**
     * Replaces the whole file. Bytes use the platform default charset.
     */
    public static void writeTxtToFile(String strcontent, String dirPath, String fileName) {
        //生成文件夹之后，再生成文件，不然会出错
        makeFilePath(dirPath, fileName);

        String strFilePath = dirPath + fileName;
        try {
            File file = new File(strFilePath);
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            RandomAccessFile raf = new RandomAccessFile(file, "rwd");
            // Truncating first means shorter new content leaves none of the old tail behind.
            raf.setLength(0);
            raf.write(strcontent.getBytes());
            raf.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Appends strcontent plus CRLF at the end of the file, using the platform default charset.
     */
    public static void writeTxtToFileEnd(String strcontent, String dirPath, String fileName) {
        //生成文件夹之后，再生成文件，不然会出错
        makeFilePath(dirPath, fileName);

        String strFilePath = dirPath + fileName;
        // 每次写入时，都换行写
        String strContent = strcontent + "\r\n";
        try {
            File file = new File(strFilePath);
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            RandomAccessFile raf = new RandomAccessFile(file, "rwd");
            // Seeking to the current length makes the write an append rather than an overwrite.
            raf.seek(file.length());
            raf.write(strContent.getBytes());
            raf.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * 生成指定文件
     */
    public static File makeFilePath(String filePath, String fileName) {
        // mkdir creates only the last path level, so a missing parent makes it fail silently. The
        // returned File is non-null even when creation failed; it is null only if its construction
        // threw.
        makeRootDirectory(filePath);
        File file = null;
        try {
            file = new File(filePath + fileName);
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (Exception ignored) {
        }
        return file;
    }

    /**
     * 生成文件夹
     */
    public static void makeRootDirectory(String filePath) {
        File file = null;
        try {
            file = new File(filePath);
            if (!file.exists()) {
                file.mkdir();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * 读取指定txt或csv文件的内容
     *
     * @param file File
     * @return String
     */
    public static String getFileContent(File file) {
        String content = "";
        // Reads only names ending in "txt" or "csv", case-sensitive and without needing a dot;
        // anything else gives "". Every line, including the last, gets "\n" appended, so CRLF
        // files come back with LF endings.
        if (!file.isDirectory() && (file.getName().endsWith("txt")||file.getName().endsWith("csv"))) {  //检查此路径名的文件是否是一个目录(文件夹)
            try {
                InputStream instream = new FileInputStream(file);

                InputStreamReader inputreader = new InputStreamReader(instream, "UTF-8");
                BufferedReader buffreader = new BufferedReader(inputreader);

                String line = "";
                //分行读取
                while ((line = buffreader.readLine()) != null) {
                    content += line + "\n";
                }
                instream.close();//关闭输入流
            } catch (IOException e) {
            }
        }
        return content;
    }

    /**
     * Adds content as a new line only if no existing line equals it exactly, then rewrites the
     * whole file. Padding both strings with "\n" makes the test whole-line, so an existing "abc"
     * does not block adding "ab".
     */
    public static void appendContent(String dirPath, String fileName, String content) {
        //生成文件夹之后，再生成文件，不然会出错
        makeFilePath(dirPath, fileName);

        File file = new File(dirPath + fileName);
        if (file.exists()) {
            String old = TxtFileUtil.getFileContent(file);
            old = old.trim();
            if (!("\n" + old + "\n").contains("\n" + content + "\n")) {
                content = old + "\n" + content;
                TxtFileUtil.writeTxtToFile(content, dirPath, fileName);
            }
        }
    }

    /**
     * Removes every line equal to content and rewrites the file; nothing happens if the file is
     * missing. The loop is needed because adjacent duplicates share a newline. For "\nA\nA\nB\n",
     * one replace of "\nA\n" leaves "\nA\nB\n", and a second pass is required.
     */
    public static void deleteContent(String dirPath, String fileName, String content) {
        File file = new File(dirPath + fileName);
        if (file.exists()) {
            String old = TxtFileUtil.getFileContent(file);
            old = old.trim();
            String padded = "\n" + old + "\n";
            String target = "\n" + content + "\n";
            while (padded.contains(target)) {
                padded = padded.replace(target, "\n");
            }
            old = padded.trim().replaceAll("\n\n","\n");
            TxtFileUtil.writeTxtToFile(old, dirPath, fileName);
        }
    }
}
