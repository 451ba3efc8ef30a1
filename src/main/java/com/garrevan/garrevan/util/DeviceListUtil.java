package com.garrevan.garrevan.util;

import com.garrevan.base.domain.Device;
import com.garrevan.garrevan.service.DeviceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for the home device list: emptiness and duplicate-name checks, and the order body sent
 * by DeviceBindApi.sortDevices.
 */
public class DeviceListUtil {

    public static boolean isNotEmpty(List<?> list) {
        return list != null && !list.isEmpty();
    }

    /** Whether one of the user's devices already carries this name. */
    public static boolean isNameExists(String name) {
        return DeviceManager.getInstance().hasDeviceNamed(name);
    }

    /**
     * Moves the device at {@code from} to {@code to} and numbers the whole list for the server:
     * {"devices":[{"did":..,"order":n},..]}, the first device with the highest order (the order
     * DeviceManager.sortDevices shows). Null when an index is outside the list.
     */
    public static JSONObject buildSortJson(int from, int to, List<Device> list) {
        // Both indexes must lie inside the list; from == to is allowed and only renumbers.
        if (list == null || from < 0 || to < 0 || from >= list.size() || to >= list.size()) {
            return null;
        }
        // Works on a copy, so the caller's list keeps its order.
        List<Device> sorted = new ArrayList<>(list);
        // Remove, then insert: moving from 0 to 2 in [A,B,C] gives [B,C,A].
        sorted.add(to, sorted.remove(from));
        try {
            JSONArray devices = new JSONArray();
            for (int i = 0; i < sorted.size(); i++) {
                JSONObject item = new JSONObject();
                item.put("did", sorted.get(i).getDeviceId());
                // The orders count down to 1: for [B,C,A], B gets 3, C gets 2 and A gets 1.
                item.put("order", sorted.size() - i);
                devices.put(item);
            }
            JSONObject json = new JSONObject();
            json.put("devices", devices);
            return json;
        } catch (JSONException e) {
            return null;
        }
    }
}
