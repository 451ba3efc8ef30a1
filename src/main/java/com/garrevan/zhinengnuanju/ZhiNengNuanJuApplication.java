/*
 * Builds the app's storage paths at startup, each nested inside the one before, so these
 * assignments must keep their order.
 */
package com.garrevan.zhinengnuanju;

import com.garrevan.base.CloudWindowApp;
import com.garrevan.base.define.Constant;
import com.garrevan.base.util.ActivityHolder;
import com.garrevan.base.util.FileUtil;

import java.io.File;

public class ZhiNengNuanJuApplication extends CloudWindowApp {

    @Override
    protected void initDirectories() {
        rootDir = FileUtil.getStorageDir(this, "").getAbsolutePath();
        Constant.baseDir = rootDir + File.separator + "garrevan";
        Constant.cloudWindowDir = Constant.baseDir + File.separator + "cloudWindow";
        // With a root of /data/x this yields /data/x/garrevan/cloudWindow/log.
        Constant.logDir = Constant.cloudWindowDir + File.separator + "log";
        ActivityHolder.htmlRootPath = Constant.cloudWindowDir;
    }
}
