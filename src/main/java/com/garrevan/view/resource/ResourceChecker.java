package com.garrevan.view.resource;

import android.content.Context;

import com.garrevan.base.util.ActivityHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Finds a device type's panel resources: the folder resPath/folder on disk, or the app's assets
 * folder of that name when resPath is empty. A missing folder name falls back to the type code.
 * The folder holds the XML panel (panel.xml) and/or the HTML panel (index.html).
 */
public class ResourceChecker {
    public static final String PANEL_FILE = "panel.xml";
    public static final String HTML_FILE = "index.html";

    public static boolean exists(String resPath, String folder, String type) {
        // Either panel file is enough.
        return exists(resPath, folder, type, PANEL_FILE) || exists(resPath, folder, type, HTML_FILE);
    }

    /**
     * Opens one resource file of the type, or returns null when it is not there.
     */
    public static InputStream open(String resPath, String folder, String type, String fileName) {
        // An empty or missing folder falls back to the type code. When both are missing, nothing
        // is opened.
        String dir = folder == null || folder.length() == 0 ? type : folder;
        if (dir == null) {
            return null;
        }
        try {
            // An empty resPath means the app's assets, at "<folder>/panel.xml" for example.
            if (resPath == null || resPath.length() == 0) {
                Context context = ActivityHolder.appContext != null ? ActivityHolder.appContext
                        : ActivityHolder.currentActivity;
                // The application context is preferred. With no context at all the result is null.
                return context == null ? null : context.getAssets().open(dir + "/" + fileName);
            }
            File file = new File(resPath + File.separator + dir, fileName);
            // On disk the file is resPath/folder/fileName, and only a regular file is opened.
            return file.isFile() ? new FileInputStream(file) : null;
        } catch (IOException e) {
            // A missing asset throws IOException; it ends up as null, the same as a missing file.
            return null;
        }
    }

    /**
     * Whether one resource file of the type is there.
     */
    public static boolean exists(String resPath, String folder, String type, String fileName) {
        InputStream in = open(resPath, folder, type, fileName);
        if (in == null) {
            return false;
        }
        try {
            // Opened only to test presence; a failed close doesn't change the answer.
            in.close();
        } catch (IOException ignored) {
        }
        return true;
    }
}
