package com.garrevan.util;

/**
 * A device found after Wi-Fi config: its did and model, and the key with the timestamp it goes
 * with (the device's proof for the bind call).
 */
public class ScanResult {
    private final String deviceId;
    private final String model;
    private final String key;
    private final String timestamp;

    /**
     * All four are kept as given, nulls included. A key is valid only with the timestamp that came
     * with it.
     */
    public ScanResult(String deviceId, String model, String key, String timestamp) {
        this.deviceId = deviceId;
        this.model = model;
        this.key = key;
        this.timestamp = timestamp;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getModel() {
        return model;
    }

    public String getKey() {
        return key;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
