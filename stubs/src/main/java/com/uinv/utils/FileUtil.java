/* Stand-in for the host platform's file helper: not the platform's code. */
package com.uinv.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileUtil {
    /**
     * The file's whole text in the given charset; null when it can't be read. The stand-in has no
     * use for the flag.
     */
    public static String read2string(String path, String charset, boolean flag) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), charset);
        } catch (IOException e) {
            return null;
        }
    }
}
