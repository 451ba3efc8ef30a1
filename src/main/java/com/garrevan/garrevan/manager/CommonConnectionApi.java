package com.garrevan.garrevan.manager;

import com.garrevan.base.define.Constant;
import com.garrevan.base.util.ActivityHolder;
import com.ixritec.ralvitra.RalvitraSDK;

import java.io.File;

/**
 * Sets up the app's connection layer: the IoT client runs and the app's folder, where the product
 * catalogue and downloads go, is there.
 */
public class CommonConnectionApi {

    /**
     * @return false when the app's folder cannot be made (e.g. the storage may not be written)
     */
    public static boolean initialize(String channelName, String appChannel) {
        // The client is set up only once; when it is already running, later calls leave it as it
        // is.
        if (RalvitraSDK.getMessageManager() == null) {
            RalvitraSDK.init(ActivityHolder.appContext, null);
        }
        Constant.defaultTid = appChannel;
        File dir = new File(Constant.cloudWindowDir);
        // An existing folder counts as success; otherwise the result of making it, parents
        // included, decides.
        return dir.isDirectory() || dir.mkdirs();
    }
}
