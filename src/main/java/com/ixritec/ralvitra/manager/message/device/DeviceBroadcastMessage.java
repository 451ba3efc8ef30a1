package com.ixritec.ralvitra.manager.message.device;

/** A device found on the LAN: its did, address, port and module version. */
public class DeviceBroadcastMessage {
    private String did;
    private String address;
    private int port;
    private String version;

    public DeviceBroadcastMessage(String did, String address, int port, String version) {
        this.did = did;
        this.address = address;
        this.port = port;
        this.version = version;
    }
}
