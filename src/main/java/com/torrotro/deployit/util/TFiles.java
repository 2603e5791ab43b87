/*
 * Tells whether a path opens as a ZIP file; any IOException, including a missing file, gives
 * false.
 */
package com.torrotro.deployit.util;

import java.io.IOException;
import java.util.zip.ZipFile;

public class TFiles {

    /**
     * True for a readable ZIP file.
     */
    public static boolean isArchive(String path) {
        try (ZipFile zip = new ZipFile(path)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
