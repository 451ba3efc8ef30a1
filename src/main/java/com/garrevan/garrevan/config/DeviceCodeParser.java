package com.garrevan.garrevan.config;

import android.app.Activity;

import com.garrevan.base.ProductCatalog;
import com.garrevan.base.util.LogUtil;
import com.garrevan.util.ConfigListener;
import com.garrevan.util.ScanResult;
import com.ixritec.ralvitra.bean.export.Category;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Wi-Fi SmartConfig of a device and finding it afterwards. A flow sends the router's name and
 * password every 500 ms as a UDP datagram to the modules waiting in config mode (port
 * "smartconfig.port", default 18266, at "smartconfig.host", default the LAN broadcast address),
 * with the port the phone listens on. A module that has joined the router answers there with its
 * did, model, key (its signature of ts) and ts, which go to the listener as a ScanResult. When no
 * module answers within 60 s the listener gets onTimeout. One flow runs per model.
 */
public class DeviceCodeParser {
    private static final String TAG = "DeviceCodeParser";
    private static final long FLOW_TIMEOUT_MS = 60000;
    private static final int SEND_INTERVAL_MS = 500;

    private final Activity activity;
    private final Map<String, Flow> flows = new HashMap<>();

    public DeviceCodeParser(Activity activity) {
        this.activity = activity;
    }

    /** mode 1: add a device, 2: update the Wi-Fi of (or reset) a bound device. */
    public void startFlow(String model, String ssid, String pwd, int mode, ConfigListener listener) {
        // Cancels any running flow of the same model first, which keeps one flow per model.
        release(model);
        Flow flow = new Flow(model, ssid, pwd, mode, listener);
        synchronized (flows) {
            // String.valueOf makes a null model the key "null", matching the lookup in release.
            flows.put(String.valueOf(model), flow);
        }
        flow.start();
    }

    public void release(String model) {
        Flow flow;
        synchronized (flows) {
            flow = flows.remove(String.valueOf(model));
        }
        if (flow != null) {
            flow.cancel();
        }
    }

    /** Writes the outcome of a config run to the app log. */
    public void record(String model, String did) {
        LogUtil.logInfo(TAG, "config of " + model + " in " + activity.getClass().getSimpleName() + ": device " + did);
    }

    /** A model of the product catalogue. */
    public static boolean isModelSupported(String model) {
        return model != null && !model.isEmpty() && ProductCatalog.getInstance().containsCategory(model);
    }

    /**
     * The model to bind a found device as: the scanned one when it is the expected model, or the
     * older model of the expected product; null when it is another product.
     */
    public static String matchModel(String expected, String scanned) {
        if (scanned == null) {
            return null;
        }
        // An empty expected model accepts any scan; the comparison ignores case.
        if (expected == null || expected.isEmpty() || expected.equalsIgnoreCase(scanned)) {
            return scanned;
        }
        Category category = ProductCatalog.getInstance().findByModel(expected);
        // A catalogue entry without an old model never matches here, since equalsIgnoreCase(null)
        // is false.
        if (category != null && scanned.equalsIgnoreCase(category.getOldModel())) {
            return scanned;
        }
        return null;
    }

    // ---- scanned codes (ScanCodeActivity.handleScannedCode) ----

    private static final java.util.regex.Pattern SN_SEGMENT =
            java.util.regex.Pattern.compile("(?i)^sn[=:](\\S+)$");
    /**
     * Word boundaries: "SN12345678AB" gives "12345678AB", while "XSN12345678", lower-case letters
     * or more than 20 characters after SN do not match.
     */
    private static final java.util.regex.Pattern DEVICE_SN =
            java.util.regex.Pattern.compile("\\bSN([0-9A-Z]{8,20})\\b");

    /** The scanned text without surrounding blanks. */
    public static String normalizeCode(String code) {
        return code == null ? null : code.trim();
    }

    /** A module that binds over its own network by its IMEI: 15 digits with a valid Luhn check digit. */
    public static boolean isDirectBindCode(String code) {
        // \d is ASCII-only here, so every character read below is 0..9.
        if (code == null || !code.matches("\\d{15}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 15; i++) {
            // Luhn from the right: every second digit is doubled and 9 taken off above 9 (7 gives
            // 14, then 5). "490154203237518" sums to 60 and passes.
            int d = code.charAt(14 - i) - '0';
            if (i % 2 == 1) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
        }
        return sum % 10 == 0;
    }

    /** The value of an "sn=" / "sn:" segment of a code made of segments (split at ? & ; , or line breaks), else null. */
    public static String findSegmentedSn(String code) {
        if (code == null) {
            return null;
        }
        // Empty trailing segments are dropped and the first sn segment wins: "id=1&sn=AB12;v=2"
        // gives "AB12".
        for (String segment : code.split("[?&;,\\r\\n]")) {
            java.util.regex.Matcher m = SN_SEGMENT.matcher(segment.trim());
            if (m.matches()) {
                return m.group(1);
            }
        }
        return null;
    }

    /** The serial printed as "SN" + 8..20 capitals/digits anywhere in the text (the part after SN), else null. */
    public static String findDeviceSn(String code) {
        if (code == null) {
            return null;
        }
        java.util.regex.Matcher m = DEVICE_SN.matcher(code);
        return m.find() ? m.group(1) : null;
    }

    /** A provisioned device's code "model-did-key": three non-empty parts without blanks. */
    public static boolean isWifiCode(String code) {
        // Exactly two hyphens: "a-b-c" passes, "a-b-c-d" and "a--c" do not.
        return code != null && code.matches("[^-\\s]+-[^-\\s]+-[^-\\s]+");
    }

    /** A share code a host hands out: "SH" + 10 capitals/digits. */
    public static boolean isShareCode(String code) {
        return code != null && code.matches("SH[0-9A-Z]{10}");
    }

    /** A model of the product catalogue (the add guide of that model follows). */
    public static boolean isModelCode(String code) {
        return code != null && !code.isEmpty() && ProductCatalog.getInstance().findByModel(code) != null;
    }

    /** A dongle, coded by its MAC address: 12 hex digits. */
    public static boolean isDongleCode(String code) {
        return code != null && code.matches("[0-9A-Fa-f]{12}");
    }

    private static class Flow extends Thread {
        private final String model;
        private final String ssid;
        private final String pwd;
        private final int mode;
        private final ConfigListener listener;
        /**
         * Set from the caller's thread and read by the flow thread on every round.
         */
        private volatile boolean cancelled;
        private DatagramSocket socket;

        Flow(String model, String ssid, String pwd, int mode, ConfigListener listener) {
            super("SmartConfig-" + model);
            this.model = model;
            this.ssid = ssid;
            this.pwd = pwd;
            this.mode = mode;
            this.listener = listener;
        }

        void cancel() {
            cancelled = true;
            interrupt();
            DatagramSocket s = socket;
            if (s != null) {
                // Closing makes a blocked receive throw at once; run then ends without onTimeout
                // because cancelled is already set.
                s.close();
            }
        }

        @Override
        public void run() {
            // One deadline for the whole flow, however many rounds run.
            long end = System.currentTimeMillis() + FLOW_TIMEOUT_MS;
            try (DatagramSocket s = new DatagramSocket()) {
                socket = s;
                s.setBroadcast(true);
                // The receive timeout paces the loop: each round sends once and waits up to 500
                // ms, so about 120 rounds in 60 s when nothing arrives.
                s.setSoTimeout(SEND_INTERVAL_MS);
                // System properties, not code, pick the target; a bad host or port ends the flow,
                // and the listener gets onTimeout.
                InetAddress host = InetAddress.getByName(System.getProperty("smartconfig.host", "255.255.255.255"));
                int port = Integer.parseInt(System.getProperty("smartconfig.port", "18266"));
                // The phone's own port goes in the payload so the module knows where to answer.
                byte[] config = new JSONObject().put("ssid", ssid).put("pwd", pwd).put("model", model)
                        .put("mode", mode).put("port", s.getLocalPort()).toString().getBytes(StandardCharsets.UTF_8);
                byte[] buffer = new byte[1024];
                while (!cancelled && System.currentTimeMillis() < end) {
                    try {
                        s.send(new DatagramPacket(config, config.length, host, port));
                    } catch (IOException e) {
                        // no route yet (Wi-Fi switching): keep listening and send again
                        LogUtil.logWarn(TAG, "smart config send: " + e.getMessage());
                    }
                    try {
                        DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                        s.receive(in);
                        JSONObject found = new JSONObject(new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8));
                        // A datagram without a did, such as a config packet, is skipped and the
                        // next round sends again.
                        if (found.optString("did", "").isEmpty()) {
                            continue;
                        }
                        if (!cancelled) {
                            // Runs on the flow thread, not the main thread; did is known to be
                            // non-empty here.
                            listener.onScanResult(new ScanResult(found.getString("did"), found.optString("model", null),
                                    found.optString("key", null), found.optString("ts", null)));
                        }
                        // The first answer ends the flow; later modules are not reported and
                        // onTimeout is not called.
                        return;
                    } catch (SocketTimeoutException | JSONException e) {
                        // nothing (valid) yet: send again
                    }
                }
            } catch (IOException | JSONException | NumberFormatException e) {
                LogUtil.logError(TAG, "smart config of " + model + " stopped: " + e.getMessage());
            }
            // Reached at the deadline and after any error above, so errors also end in onTimeout.
            if (!cancelled) {
                listener.onTimeout();
            }
        }
    }
}
