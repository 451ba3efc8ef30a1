/*
 * Packs a folder tree into a zip and unpacks a zip into a folder, streaming each file's bytes
 * through FileUtil.copy; zip walks the tree recursively through add, naming entries by their path
 * below the source folder.
 */
package com.garrevan.base.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zips a folder and unpacks a zip.
 */
public class ZipUtil {

    /** Packs every file under srcDir into destZip, with paths relative to srcDir. */
    public static void zip(String srcDir, String destZip) throws IOException {
        File src = new File(srcDir);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(destZip))) {
            // The empty prefix keeps srcDir's own name out of the entries: srcDir/a/b.txt is
            // stored as a/b.txt.
            add(out, src, "");
        }
    }

    private static void add(ZipOutputStream out, File f, String path) throws IOException {
        File[] files = f.listFiles();
        // listFiles gives null when f is not a readable directory, so nothing is added.
        if (files == null) {
            return;
        }
        for (File c : files) {
            String name = path + c.getName();
            if (c.isDirectory()) {
                // Folders get no entry of their own, so an empty folder is left out of the zip.
                add(out, c, name + "/");
            } else {
                out.putNextEntry(new ZipEntry(name));
                try (InputStream in = new FileInputStream(c)) {
                    FileUtil.copy(in, out);
                }
                out.closeEntry();
            }
        }
    }

    /** Unpacks zipFile into destDir. */
    public static void unzip(String zipFile, String destDir) throws IOException {
        File dest = new File(destDir);
        dest.mkdirs();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File target = new File(dest, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // A file's entry may come without its folder's entry, so each file creates its
                    // parent folders first.
                    target.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(target)) {
                        FileUtil.copy(in, out);
                    }
                }
            }
        }
    }
}
