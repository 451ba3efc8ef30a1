package com.garrevan.bean;

import com.ixritec.ralvitra.bean.export.Category;

/**
 * A BLE device found nearby, matched to the catalogue: its leaf category, the category it is
 * listed under, its BLE and Wi-Fi MACs and the add type its network config runs with.
 */
public class CategoryScanBleDeviceBean {
    private final Category category;
    private final String deviceMac;
    private final String wifiMac;
    /**
     * Set only through setParentCategory and null until then. typeForConfig is likewise null until
     * set after matching.
     */
    private Category parentCategory;
    private String typeForConfig;

    public CategoryScanBleDeviceBean(Category category, String deviceMac, String wifiMac) {
        this.category = category;
        this.deviceMac = deviceMac;
        this.wifiMac = wifiMac;
    }

    public Category getCategory() {
        return category;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public String getWifiMac() {
        return wifiMac;
    }

    public void setParentCategory(Category parentCategory) {
        this.parentCategory = parentCategory;
    }

    public String getTypeForConfig() {
        return typeForConfig;
    }

    public void setTypeForConfig(String typeForConfig) {
        this.typeForConfig = typeForConfig;
    }
}
