package com.garrevan.base.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.garrevan.base.define.Constant;
import com.garrevan.base.request.ApiRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files of the app. A (dir, name) pair names the file name in folder dir under
 * Constant.cloudWindowDir; dir "" is cloudWindowDir itself.
 */
public class FileUtil {

    /** The app's own storage folder sub (external files when there are any, else internal). */
    public static File getStorageDir(Context context, String sub) {
        // getExternalFilesDir returns null when shared storage is unavailable, and internal files
        // are used then.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        File res = sub == null || sub.length() == 0 ? dir : new File(dir, sub);
        if (!res.exists()) {
            // Created on first use, parent folders too.
            res.mkdirs();
        }
        return res;
    }

    private static File file(String dir, String name) {
        // A null dir and an empty dir both mean cloudWindowDir itself.
        File folder = dir == null || dir.length() == 0 ? new File(Constant.cloudWindowDir)
                : new File(Constant.cloudWindowDir, dir);
        return new File(folder, name);
    }

    public static boolean exists(String dir, String name) {
        // False for a null name, and false when name is a folder rather than a file.
        return name != null && file(dir, name).isFile();
    }

    /** The file's text (UTF-8), null when it can't be read. */
    public static String readFile(String dir, String name) {
        try (InputStream in = new FileInputStream(file(dir, name))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toString("UTF-8");
        } catch (IOException e) {
            LogUtil.logError("FileUtil", "readFile " + name + ": " + e.getMessage());
            return null;
        }
    }

    public static Bitmap getBitmap(String dir, String name) {
        if (!exists(dir, name)) {
            return null;
        }
        // decodeFile returns null when the file is not a decodable image.
        return BitmapFactory.decodeFile(file(dir, name).getAbsolutePath());
    }

    public static Drawable loadDrawable(String dir, String name) {
        Bitmap bitmap = getBitmap(dir, name);
        if (bitmap == null) {
            return null;
        }
        Context ctx = ActivityHolder.appContext;
        // Passing the app's resources lets the drawable scale to the screen density.
        return ctx != null ? new BitmapDrawable(ctx.getResources(), bitmap) : new BitmapDrawable(bitmap);
    }

    /** Number of files in dir, counting sub-folders' files too when recursive. */
    public static long getFileCount(File dir, boolean recursive) {
        File[] files = dir.listFiles();
        // listFiles returns null for something that is not a folder or cannot be read, and that
        // counts as 0.
        if (files == null) {
            return 0;
        }
        long count = 0;
        for (File f : files) {
            if (f.isDirectory()) {
                if (recursive) {
                    count += getFileCount(f, true);
                }
            } else {
                count++;
            }
        }
        return count;
    }

    /** Deletes the folder at path (absolute) with all it holds. */
    public static boolean deleteDir(String path) {
        return delete(new File(path));
    }

    private static boolean delete(File f) {
        // Children are deleted first because File.delete fails on a non-empty folder. A child's
        // result is ignored; only the top delete's result is returned.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        return f.delete();
    }

    public static boolean deleteFile(String dir, String name) {
        return name != null && file(dir, name).delete();
    }

    /**
     * Writes a download to the request's save folder under the name it was given. size is the
     * content length plus one (0 when unknown); a shorter stream is an incomplete download.
     */
    public static void saveFile(long size, InputStream in, ApiRequest r) throws IOException {
        long written = write(file(r.getSaveDir(), r.getFileName()), in);
        // size carries one extra, so a 100-byte body comes as size 101 and must write exactly 100
        // bytes. Size 0 skips the check. A short write throws, and the partial file stays on disk.
        if (size > 0 && written != size - 1) {
            throw new IOException("incomplete download: " + written + " of " + (size - 1));
        }
    }

    /** Writes the stream to cloudWindowDir/fileName. */
    public static void saveFile(String fileName, InputStream in) throws IOException {
        write(file("", fileName), in);
    }

    private static long write(File target, InputStream in) throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // Overwrites any file already at target.
        try (OutputStream out = new FileOutputStream(target)) {
            return copy(in, out);
        }
    }

    /**
     * Closes neither stream; the caller owns both. Returns the number of bytes copied.
     */
    static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        long total = 0;
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
            total += n;
        }
        return total;
    }
}
