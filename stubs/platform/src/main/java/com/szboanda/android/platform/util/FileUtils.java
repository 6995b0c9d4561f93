package com.szboanda.android.platform.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the platform library's FileUtils.
 */
public class FileUtils {

    /**
     * Writes the content, in UTF-8, to the named file in the folder, making the folder if needed.
     *
     * @return whether the file was written
     */
    public static boolean createFileByContent(String dirPath, String fileName, String content) {
        File dir = new File(dirPath);
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, fileName))) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
