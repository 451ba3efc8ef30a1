package com.garrevan.view.util;

import com.garrevan.base.core.MessageHub;
import com.garrevan.base.define.Constant;
import com.garrevan.base.define.ServerConfig;
import com.garrevan.base.domain.Device;
import com.garrevan.base.request.ApiRequest;
import com.garrevan.base.util.ActivityHolder;
import com.garrevan.base.util.HttpHelper;
import com.garrevan.base.util.LogUtil;
import com.garrevan.base.util.ZipUtil;
import com.garrevan.garrevan.service.DeviceManager;
import com.garrevan.view.domain.DeviceType;
import com.garrevan.view.manager.DeviceTypeManager;
import com.garrevan.view.resource.ResourceChecker;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

/**
 * The Home tab's checks of a device type's panel resources before a panel opens. The resources
 * ship with the app (assets) or are downloaded from the HTTP API and unpacked under
 * ActivityHolder.htmlRootPath, the end of a download reported with code 2097.
 */
public class DeviceResourceHelper {
    private static final String TAG = "DeviceResourceHelper";

    /**
     * Whether the resources registered for the type (model) are of the version the device reports
     * and in its folder.
     */
    public static boolean checkResourceVersion(String resVer, String folder, String model) {
        DeviceType deviceType = DeviceTypeManager.getInstance().findDeviceType(model);
        // A null resVer or folder skips that comparison. An unregistered type never counts as
        // current.
        return deviceType != null
                && (resVer == null || resVer.equals(deviceType.getResVer()))
                && (folder == null || folder.equals(deviceType.getFolder()));
    }

    public static boolean exists(String folder, DeviceType deviceType) {
        return ResourceChecker.exists(deviceType.getResPath(), folder, deviceType.getType());
    }

    /**
     * Fetches the type's resource package from the HTTP API (a zip of its folder, for its resource
     * version), unpacks it under ActivityHolder.htmlRootPath and points the type and its devices
     * there; posts 2097 (the type) when done. After a failure the type is unchecked again, so the
     * next tap tries again.
     */
    public static void download(final DeviceType deviceType) {
        // Set before the request, so DeviceStateChecker reports the type not ready while it
        // downloads.
        deviceType.setStatus(DeviceType.Status.Loading);
        ApiRequest request = new ApiRequest("GET", ServerConfig.APP_URL + "/resource?type=" + deviceType.getType()
                + "&resVer=" + deviceType.getResVer(), null) {
            @Override
            public void onSuccess(String body) {
                String root = ActivityHolder.htmlRootPath;
                try {
                    // The answer must be JSON with "fileName". {"fileName":"a.zip"} unpacks
                    // Constant.cloudWindowDir/a.zip. Without the field, optString returns the null
                    // fallback and the failure goes to onError.
                    String fileName = body == null ? null : new JSONObject(body).optString("fileName", null);
                    if (fileName == null) {
                        throw new IOException("no package: " + body);
                    }
                    ZipUtil.unzip(new File(Constant.cloudWindowDir, fileName).getPath(), root);
                } catch (IOException | JSONException e) {
                    onError(e.getMessage());
                    return;
                }
                // The type and its devices are pointed at the new root only after the unzip
                // succeeded. Those devices stop using the asset page.
                deviceType.setResPath(root);
                // Every device of this type in the device manager's snapshot gets the same path.
                for (Device device : DeviceManager.getInstance().snapshotDevices()) {
                    if (deviceType.getType().equals(device.getDeviceType())) {
                        device.setResPath(root);
                        device.setLocalHtml(false);
                    }
                }
                // Checked after repointing, so the status reflects the unpacked files.
                deviceType.localCheck();
                // 2097 is posted on success and on failure alike. Receivers tell the two apart by
                // the type's status.
                MessageHub.sendMsg(2097, deviceType.getType());
            }

            @Override
            public void onError(String msg) {
                LogUtil.logWarn(TAG, deviceType.getType() + " resources not downloaded: " + msg);
                // None marks the type unchecked, so the next tap starts the download again.
                deviceType.setStatus(DeviceType.Status.None);
                MessageHub.sendMsg(2097, deviceType.getType());
            }

            @Override
            public void onNetworkError() {
                // An unreachable server is handled like any other failure.
                onError("server unreachable");
            }
        };
        // This request goes out unsigned.
        request.setSign(false);
        HttpHelper.sendRequest(request);
    }
}
