/*
 * Fills an app device from a cloud device field by field; fields not copied here keep whatever
 * value the target already had.
 */
package com.garrevan.garrevan.logic;

import com.garrevan.base.domain.Device;

/**
 * Copies a device as the cloud reports it into the app's device.
 */
public class DeviceConverter {

    public static void copyTo(com.ixritec.ralvitra.bean.export.Device from, Device to) {
        to.setDid(from.getDid());
        to.setPid(from.getPid());
        to.setName(from.getName());
        to.setModel(from.getModel());
        // The device type also takes the model string, so after a copy both fields hold the same
        // value.
        to.setDeviceType(from.getModel());
        to.setResVer(from.getResVer());
        to.setOrder(from.getOrder());
        to.setLanPin(from.getLanPin());
        to.setMac(from.getMac());
        to.setOld(from.isOld());
        to.setShared(from.isShared());
        to.setOnline(from.isOnline());
        to.setLanOnline(from.isLanOnline());
    }
}
