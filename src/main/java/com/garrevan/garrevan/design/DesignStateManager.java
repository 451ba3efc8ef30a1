package com.garrevan.garrevan.design;

import com.garrevan.base.domain.Device;
import com.garrevan.view.resource.ResourceChecker;

import java.util.HashMap;
import java.util.Map;

/**
 * Which panel design each device opens with: the HTML page (app_web_device) or the XML panel
 * (app_xml_device). The answer is kept per device until reset() (the account changed).
 */
public class DesignStateManager {
    private static final DesignStateManager instance = new DesignStateManager();

    private final Map<String, Boolean> webDevices = new HashMap<>();

    public static DesignStateManager getInstance() {
        return instance;
    }

    /**
     * A device is opened as a web page when its type's resources (in the app's assets or under its
     * resPath) hold the HTML page and no XML panel.
     */
    public synchronized boolean isWebDevice(Device device) {
        // The answer is cached per did, false included, so resources added later are seen only
        // after reset().
        Boolean web = webDevices.get(device.getDid());
        if (web == null) {
            // With both files present the XML panel wins.
            web = has(device, ResourceChecker.HTML_FILE) && !has(device, ResourceChecker.PANEL_FILE);
            webDevices.put(device.getDid(), web);
        }
        return web;
    }

    public synchronized void reset() {
        webDevices.clear();
    }

    private static boolean has(Device device, String fileName) {
        return ResourceChecker.exists(device.getResPath(), device.getFolder(), device.getDeviceType(), fileName);
    }
}
