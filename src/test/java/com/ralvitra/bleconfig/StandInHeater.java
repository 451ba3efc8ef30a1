/*
 * Simulates one heater for the BLE config tests by hooking Robolectric's Bluetooth shadows. A GATT
 * connection interceptor puts a Radio callback between the shadow link and the library's own
 * callback. App writes go from Radio.onCharacteristicWrite into onPacket, which rebuilds frames
 * and answers through send. send splits each reply into packets and posts them as notifications
 * via deliver. All events run on one daemon executor thread and are dropped once the link is
 * closed, so they reach the app in the order queued. The credentials received land in public
 * volatile fields for tests to check.
 */
package com.ralvitra.bleconfig;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Test stand-in for a heater's network-config module (a device; none under Robolectric). Over the
 * Bluetooth shadows it advertises its name (manufacturer data: BLE MAC, 6 bytes, Wi-Fi MAC),
 * serves service A00A (app writes B002, notifications on B003, log B006) and answers the library's
 * frames: connect confirm 0x01, ack 0x00 per command, status 0x09 once it has the credentials,
 * did/model/key 0x08 to a search 0x07, split to its MTU. GATT events reach the app later on a
 * thread of its own and never on a closed link, as with a real stack. Over SmartConfig (UDP on loopback) it
 * takes the credentials and answers with did, model, HMAC-SHA1 of a timestamp under its key, ts.
 */
public class StandInHeater {
    static final UUID SERVICE = UUID.fromString("0000a00a-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000b002-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000b003-0000-1000-8000-00805f9b34fb");

    public final String name, mac, wifiMac, deviceId, model;
    public final byte[] key;
    /**
     * send cuts frames at mtu - 3 bytes, so the default 23 gives 20-byte packets. onMtuChanged
     * reports this value whatever the app asked for.
     */
    public int mtu = 23;
    /** 1: generic module that reports a 5-char third-party model code and needs model + PIN. */
    public byte configType = 0;
    public String thirdModelCode;
    /** Bytes its manufacturer data starts with before the BLE MAC, e.g. a company id. */
    public byte[] vendor = {};
    /** false: advertises but never completes a connection. */
    public boolean answers = true;
    /**
     * Written by onPacket or by the SmartConfig thread and read by tests on another thread.
     */
    public volatile String ssid, password, modelAndPin;
    public volatile int connections, ssidFrames;

    /** GATT events reach the app on a thread of the stack, as on a phone. */
    private final java.util.concurrent.ExecutorService radio = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "heater-radio");
        t.setDaemon(true);
        return t;
    });
    /**
     * app is the library's callback, taken from the shadow before Radio replaces it. partial and
     * partialNeed hold a frame still being rebuilt, and joined records that the status frames were
     * sent.
     */
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notifyChar;
    private ByteArrayOutputStream partial;
    private int partialNeed;
    private boolean joined;
    private DatagramSocket smartConfig;

    public StandInHeater(String name, String mac, String wifiMac, String deviceId, String model, byte[] key) {
        this.name = name;
        this.mac = mac;
        this.wifiMac = wifiMac;
        this.deviceId = deviceId;
        this.model = model;
        this.key = key;
    }

    /** The key as the cloud knows it: the bytes sent over BLE, encoded as the app does. */
    public String keyText() {
        return KeyEncoder.encode(key);
    }

    /** Advertises: kept for scans started later, reported to scans running now. */
    public void powerOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
        // AD structures are length-prefixed. The name entry counts type 0x09 plus the name bytes.
        // The 0xFF manufacturer entry counts its type byte, the vendor bytes, 6 BLE MAC bytes, 6
        // zero bytes and 6 Wi-Fi MAC bytes: 1 + 6 + 6 + 6 = 19 plus vendor.length.
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        adv.write(n.length + 1);
        adv.write(0x09);
        adv.write(n, 0, n.length);
        adv.write(19 + vendor.length);
        adv.write(0xFF);
        adv.write(vendor, 0, vendor.length);
        byte[] ble = macBytes(mac);
        // The BLE MAC is written last octet first, while the Wi-Fi MAC below keeps its written
        // order.
        for (int i = 5; i >= 0; i--) {
            adv.write(ble[i]);
        }
        adv.write(new byte[6], 0, 6);
        adv.write(macBytes(wifiMac), 0, 6);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv.toByteArray()), -48, 0);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        scanner.addScanResult(result);
        // Walks a copy of the callbacks, so a callback that stops its scan does not change the
        // list being walked.
        for (ScanCallback callback : new ArrayList<>(scanner.getScanCallbacks())) {
            callback.onScanResult(1, result);
        }
    }

    /**
     * Octet i is read from characters 3i and 3i+1, so "A4:C1:..." gives 0xA4, 0xC1 and so on. The
     * input must be colon-separated, with two hex digits per octet.
     */
    private static byte[] macBytes(String mac) {
        byte[] b = new byte[6];
        for (int i = 0; i < 6; i++) {
            b[i] = (byte) Integer.parseInt(mac.substring(i * 3, i * 3 + 2), 16);
        }
        return b;
    }

    /**
     * Runs when the app opens GATT to this device. It counts the connection, keeps the app's
     * callback and drops any half-built frame, then publishes service A00A. Radio then replaces
     * the shadow's callback so every later event passes through it, and the connect itself runs on
     * the radio thread.
     */
    private void onNewGatt(BluetoothGatt gatt) {
        if (!answers) {
            return;
        }
        connections++;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        app = shadow.getGattCallback();
        partial = null;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        notifyChar = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // 0x2902 is the standard client configuration descriptor. The app writes it to enable
        // notifications, and Radio answers that write with the connect confirm.
        notifyChar.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        service.addCharacteristic(notifyChar);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("0000b006-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifyChar);
        shadow.setGattCallback(new Radio());
        radio.execute(gatt::connect);
    }

    /**
     * Queues the event on the radio thread and checks at run time, not at queue time, whether the
     * link has been closed.
     */
    private void deliver(BluetoothGatt link, Runnable event) {
        radio.execute(() -> {
            if (!shadowOf(link).isClosed()) {
                event.run();
            }
        });
    }

    /**
     * With mtu 23, size is 20. A frame of 3 + 30 = 33 bytes goes out as its first 20 bytes, then
     * packet 1, which holds the sequence byte plus frame bytes 20 to 32. Each follow-up carries at
     * most size - 1 frame bytes.
     */
    private void send(BluetoothGatt link, int cmd, byte... payload) {
        byte[] f = new byte[payload.length + 3];
        f[0] = (byte) 0x80;
        f[1] = (byte) cmd;
        f[2] = (byte) payload.length;
        System.arraycopy(payload, 0, f, 3, payload.length);
        int size = mtu - 3;
        List<byte[]> packets = new ArrayList<>();
        packets.add(java.util.Arrays.copyOf(f, Math.min(size, f.length)));
        for (int i = size, seq = 1; i < f.length; i += size - 1, seq++) {
            byte[] p = new byte[Math.min(size - 1, f.length - i) + 1];
            p[0] = (byte) seq;
            System.arraycopy(f, i, p, 1, p.length - 1);
            packets.add(p);
        }
        for (byte[] p : packets) {
            // Each packet's array is captured on its own, and setValue and onCharacteristicChanged
            // run together on the radio thread, so the app reads this packet's value.
            deliver(link, () -> {
                notifyChar.setValue(p);
                app.onCharacteristicChanged(link, notifyChar);
            });
        }
    }

    /**
     * Only writes to WRITE count. The first packet fixes the frame size as its length byte plus
     * the 3-byte header, and follow-up packets lose their first byte and are appended in arrival
     * order without checking it. The frame is handled once the size is reached.
     */
    private synchronized void onPacket(BluetoothGatt link, UUID uuid, byte[] p) {
        if (!WRITE.equals(uuid)) {
            return;
        }
        if (partial == null) {
            partialNeed = (p[2] & 0xFF) + 3;
            partial = new ByteArrayOutputStream();
            partial.write(p, 0, p.length);
        } else {
            partial.write(p, 1, p.length - 1);
        }
        if (partial.size() < partialNeed) {
            return;
        }
        byte[] f = partial.toByteArray();
        partial = null;
        // The payload is decoded as UTF-8; commands 0x03, 0x04 and 0x05 keep it as SSID, password,
        // and model with PIN.
        String data = new String(f, 3, f[2] & 0xFF, StandardCharsets.UTF_8);
        switch (f[1]) {
            case 0x03:
                ssid = data;
                ssidFrames++;
                break;
            case 0x04:
                password = data;
                break;
            case 0x05:
                modelAndPin = data;
                break;
            case 0x07:
                // A search gets a reply only after joining, and only if its model field is empty
                // (f[3] == 0) or equals this model ignoring case. data starts at the length byte
                // f[3], hence substring from 1. The return means a search is never acknowledged
                // with 0x00.
                if (joined && (f[3] == 0 || data.substring(1, 1 + f[3]).equalsIgnoreCase(model))) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // Reply payload: id length and id, model length and model, three zero bytes,
                    // then key length and key.
                    for (byte[] field : new byte[][] {deviceId.getBytes(), model.getBytes()}) {
                        out.write(field.length);
                        out.write(field, 0, field.length);
                    }
                    out.write(new byte[3], 0, 3);
                    out.write(key.length);
                    out.write(key, 0, key.length);
                    send(link, 0x08, out.toByteArray());
                }
                return;
            default:
                break;
        }
        // Every other command is acknowledged with 0x00 carrying the command byte.
        send(link, 0x00, f[1]);
        // Once SSID and password are known, plus model and PIN when configType is 1, joined is set
        // and status 0x09 is sent three times with payloads 0, 1 and 2. It is sent only once per
        // heater.
        if (!joined && ssid != null && password != null && (configType != 1 || modelAndPin != null)) {
            joined = true;
            send(link, 0x09, (byte) 0);
            send(link, 0x09, (byte) 1);
            send(link, 0x09, (byte) 2);
        }
    }

    /** Listens for SmartConfig on a free loopback port and returns it. */
    public int listenSmartConfig() throws java.io.IOException {
        // Port 0 lets the system pick a free loopback port. Each JSON datagram sets ssid and an
        // optional pwd. The reply goes to the sender's address on the port named in the request,
        // with ts in whole seconds and key set to hmacSha1 of keyText and ts. Any exception ends
        // the loop, including the one receive throws after powerOff closes the socket.
        final DatagramSocket socket = smartConfig = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            byte[] buf = new byte[1024];
            try {
                while (true) {
                    DatagramPacket in = new DatagramPacket(buf, buf.length);
                    socket.receive(in);
                    JSONObject config = new JSONObject(new String(buf, 0, in.getLength(), StandardCharsets.UTF_8));
                    ssid = config.getString("ssid");
                    password = config.optString("pwd");
                    String ts = String.valueOf(System.currentTimeMillis() / 1000);
                    byte[] out = new JSONObject().put("did", deviceId).put("model", model)
                            .put("key", standin.ApiServerStore.hmacSha1(keyText(), ts)).put("ts", ts)
                            .toString().getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(out, out.length, in.getAddress(), config.getInt("port")));
                }
            } catch (Exception closed) {
                // powered off
            }
        });
        t.setDaemon(true);
        t.start();
        return socket.getLocalPort();
    }

    public void powerOff() {
        if (smartConfig != null) {
            smartConfig.close();
        }
    }

    /** The module's end of the link: GATT events from the shadow pass here first. */
    private class Radio extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            deliver(g, () -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int ignored, int status) {
            deliver(g, () -> app.onMtuChanged(g, mtu, BluetoothGatt.GATT_SUCCESS));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            deliver(g, () -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            // The payload is configType followed by a zero byte. For type 1 it grows to 8 bytes,
            // with the first five ASCII characters of thirdModelCode at offsets 2 to 6, so
            // thirdModelCode must then be set and at least five characters long.
            byte[] confirm = new byte[configType == 1 ? 8 : 2];
            confirm[0] = configType;
            if (configType == 1) {
                System.arraycopy(thirdModelCode.getBytes(StandardCharsets.US_ASCII), 0, confirm, 2, 5);
            }
            send(g, 0x01, confirm);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // The value is copied before anything else runs, so onPacket works on this write's
            // bytes. The app's write callback is queued before onPacket queues its
            // acknowledgement, so the app sees the write complete first.
            byte[] value = c.getValue().clone();
            deliver(g, () -> app.onCharacteristicWrite(g, c, status));
            onPacket(g, c.getUuid(), value);
        }
    }
}
