package com.garrevan.garrevan.logic;

import com.garrevan.base.define.Constant;

import java.io.File;

/**
 * Creates the app's folders on the storage once writing there is allowed.
 */
public class StorageHelper {

    /** Makes baseName/subName under the storage root, and the log folder, where missing. */
    public static void prepare(String baseName, String subName) {
        // baseName is made beside the folder Constant.baseDir names, under that folder's parent.
        File root = new File(Constant.baseDir).getParentFile();
        File dir = new File(new File(root, baseName), subName);
        if (!dir.exists()) {
            // mkdirs also makes any missing parent folders.
            dir.mkdirs();
        }
        File logDir = new File(Constant.logDir);
        if (!logDir.exists()) {
            logDir.mkdirs();
        }
    }
}
