package com.garrevan.util;

/**
 * Events of a Wi-Fi config flow (DeviceCodeParser.startFlow); they come on the flow's own thread.
 */
public interface ConfigListener {

    /** A code from a device configured in AP mode. */
    void onApConfigCode(ApConfigCodeMessage message);

    /** The configured device announced itself. */
    void onScanResult(ScanResult scanResult);

    /** No device answered in time. */
    void onTimeout();

    /**
     * Holds no data; it only signals that an AP-mode code arrived.
     */
    class ApConfigCodeMessage {
    }
}
