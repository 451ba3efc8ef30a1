package com.ixritec.ralvitra.bean;

/** Online state of one device as the cloud service knows it. */
public class DeviceState {
    private boolean online;
    /**
     * True while the device is reached on the local network; logoutLocal clears it for every
     * device.
     */
    private boolean lanOn;

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isLanOn() {
        return lanOn;
    }

    public void setLanOn(boolean lanOn) {
        this.lanOn = lanOn;
    }
}
