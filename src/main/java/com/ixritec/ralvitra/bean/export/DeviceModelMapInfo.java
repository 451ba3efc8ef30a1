package com.ixritec.ralvitra.bean.export;

/** The cloud's answer for a third-party module code: the device model and its pin. */
public class DeviceModelMapInfo {
    private String model;
    /**
     * Both values are fixed at construction; there are no setters.
     */
    private String modelPin;

    public DeviceModelMapInfo(String model, String modelPin) {
        this.model = model;
        this.modelPin = modelPin;
    }

    public String getModel() {
        return model;
    }

    public String getModelPin() {
        return modelPin;
    }
}
