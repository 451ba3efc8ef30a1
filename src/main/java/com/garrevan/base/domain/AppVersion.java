package com.garrevan.base.domain;

/**
 * The newest app version the server reports, and whether it is newer than the installed one.
 */
public class AppVersion {
    private int versionCode;
    /** 1: the upgrade is mandatory. */
    private int force;
    /**
     * Stays false until setFindNewVersion is called. The constructor leaves it and url unset, so a
     * fresh instance reports no newer version.
     */
    private boolean findNewVersion;
    /** Where the new version's APK is downloaded from. */
    private String url;

    public AppVersion(int versionCode, int force) {
        this.versionCode = versionCode;
        this.force = force;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public int getForce() {
        return force;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean findNewVersion() {
        return findNewVersion;
    }

    public void setFindNewVersion(boolean findNewVersion) {
        this.findNewVersion = findNewVersion;
    }
}
