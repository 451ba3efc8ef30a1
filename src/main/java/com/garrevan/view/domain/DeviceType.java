package com.garrevan.view.domain;

import com.garrevan.view.resource.ResourceChecker;

/**
 * A device type known to the view engine: the type code, the version of its panel resources, the
 * folder they sit in (under resPath, or in the app's assets when there is no resPath) and whether
 * they are there (status).
 */
public class DeviceType {

    public enum Status {
        /** the resources were not checked yet or are missing */
        None,
        /** the resources are being fetched */
        Loading,
        /** the resources are there */
        Normal
    }

    private final String type;
    private final String resVer;
    private String folder;
    /**
     * A null resPath means the resources are in the app's assets.
     */
    private String resPath;
    private Status status;

    public DeviceType(String type, String resVer, String folder, Status status, boolean html) {
        this.type = type;
        this.resVer = resVer;
        this.folder = folder;
        this.status = status;
    }

    public String getType() {
        return type;
    }

    public String getResVer() {
        return resVer;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public String getResPath() {
        return resPath;
    }

    public void setResPath(String resPath) {
        this.resPath = resPath;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * Loading is set only from outside; localCheck() never sets it.
     */
    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * Checks the resources on this phone: Normal when they are there, else None.
     */
    public void localCheck() {
        // This overwrites any status, Loading included, with Normal or None.
        status = ResourceChecker.exists(resPath, folder, type) ? Status.Normal : Status.None;
    }
}
