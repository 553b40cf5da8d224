/*
 * Unpacks a zip archive in place, next to the archive file, streaming each entry through one
 * shared 8 KB buffer.
 */
package com.dorvotra.powerapp.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {
    /**
     * Expands the archive at path into the folder that holds it.
     */
    public static void decompress(String path) throws IOException {
        File dir = new File(path).getAbsoluteFile().getParentFile();
        ZipInputStream zis = new ZipInputStream(new FileInputStream(path));
        try {
            int count = 0;
            byte[] buffer = new byte[8192];
            // count tracks the entries read, directories included; zero means the stream found no
            // entry at all.
            for (ZipEntry entry; (entry = zis.getNextEntry()) != null; count++) {
                File target = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // A file entry can come before any directory entry for its folder, so each file
                // creates its own parent folders.
                target.getParentFile().mkdirs();
                OutputStream os = new FileOutputStream(target);
                try {
                    // read returns -1 at the end of the current entry, which ends this loop before
                    // the next getNextEntry.
                    for (int n; (n = zis.read(buffer)) > 0; ) {
                        os.write(buffer, 0, n);
                    }
                } finally {
                    os.close();
                }
            }
            // An empty archive and a file that is not a zip both yield no entries, so both fail
            // here.
            if (count == 0) {
                throw new IOException("not a zip archive: " + path);
            }
        } finally {
            zis.close();
        }
    }
}
