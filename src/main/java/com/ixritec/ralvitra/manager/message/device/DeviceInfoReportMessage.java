package com.ixritec.ralvitra.manager.message.device;

/** A device's report of its product, key and check result. */
public class DeviceInfoReportMessage {
    private String product;
    private String key;
    private int result;

    public DeviceInfoReportMessage(String product, String key, int result) {
        this.product = product;
        this.key = key;
        this.result = result;
    }

    public String getProduct() {
        return product;
    }

    public String getKey() {
        return key;
    }

    public int getResult() {
        return result;
    }
}
