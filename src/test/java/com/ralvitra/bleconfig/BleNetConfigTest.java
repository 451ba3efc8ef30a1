/*
 * Tests BleNetConfig's search, frame parsing and config flow under Robolectric's Bluetooth
 * shadows, with StandInHeater acting as the device and Recorder collecting the listener callbacks.
 * setUp prepares the phone and installs a fresh BleConfigManager singleton before each test. The
 * config built here and BleConfigManager.instance() therefore share one session, which is why
 * frames fed straight into mBleProtocolImpl reach rec. Frames start with 0x80, a command byte and
 * a payload length; follow-up packets start with their sequence number.
 */
package com.ralvitra.bleconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BleNetConfigTest {
    /**
     * Listener of the config built in setUp; it also hears results of frames fed to the shared
     * session.
     */
    private final Recorder rec = new Recorder();
    private BleNetConfig config;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BleTestSupport.phoneReady(app);
        config = new BleNetConfig(app, rec);
    }

    @After
    public void tearDown() {
        config.release();
    }

    @Test
    public void searchFindsTheHeaterWithModelAndWifiMacWithoutConnecting() {
        // The advertisement carries only the name and the two MACs, so the model rnq01 can only
        // come from the name. The Wi-Fi MAC comes back as hex without colons, and connections
        // stays 0 because searching never opens GATT.
        StandInHeater heater = new StandInHeater("MTLINK_rnq01", "A4:C1:38:5E:20:01", "A4:C1:38:5E:20:02", "HT7700A1",
                "rnq01", new byte[] {1, 2});
        heater.powerOn();
        config.justFindDevice("MTLINK");
        BleTestSupport.await("found device", 2000, () -> !rec.found.isEmpty());
        FoundDevice dev = rec.found.get(0);
        assertEquals("MTLINK_rnq01", dev.getDeviceName());
        assertEquals("A4:C1:38:5E:20:01", dev.getDeviceMac());
        assertEquals("rnq01", dev.getDeviceModel());
        assertEquals("A4C1385E2002", dev.getWifiMac());
        assertEquals(0, heater.connections);
    }

    @Test
    public void wifiMacAfterACompanyId() throws Exception {
        StandInHeater heater = new StandInHeater("MTLINK_rnq02", "A4:C1:38:5E:20:03", "A4:C1:38:5E:20:04", "HT7700A2",
                "rnq02", new byte[] {3});
        // The two company-id bytes move every later manufacturer-data field two bytes on, and the
        // Wi-Fi MAC must still be found.
        heater.vendor = new byte[] {0x4C, 0x00};
        heater.powerOn();
        config.justFindDevice("MTLINK");
        BleTestSupport.await("found device", 2000, () -> !rec.found.isEmpty());
        assertEquals("A4C1385E2004", rec.found.get(0).getWifiMac());
    }

    @Test
    public void listenerAddedLaterHearsAndMayCancelInside() {
        // made without a listener, given one later; that listener cancels from inside its callback
        final BleNetConfig late = new BleNetConfig(RuntimeEnvironment.getApplication(), null);
        Recorder later = new Recorder() {
            @Override
            public void onConfig(BleNetConfig.ConfigMessage configMessage) {
                super.onConfig(configMessage);
                late.cancel();
            }
        };
        late.addConfigListener(later);
        // a frame too short to carry a command fails the config
        BleConfigManager.instance().mBleProtocolImpl.onReceiveData(new byte[] {(byte) 0x80, 0x00});
        // Both the late listener and setUp's rec end on CONFIG_FAIL, even though one of them
        // cancels during delivery.
        assertEquals(BleNetConfig.ConfigMessage.CONFIG_FAIL, later.last());
        assertEquals(BleNetConfig.ConfigMessage.CONFIG_FAIL, rec.last());
    }

    @Test
    public void badFramesFailOrAreDropped() {
        // The session is driven directly, with no heater and no GATT link.
        BleConfigSession session = BleConfigManager.instance().mBleProtocolImpl;
        // too short to carry a command
        session.onReceiveData(new byte[] {(byte) 0x80, 0x00});
        assertEquals(BleNetConfig.ConfigMessage.CONFIG_FAIL, rec.last());

        // search replies: key length past the end, negative id length; then a two-packet reply
        SearchRequest req = new SearchRequest();
        req.setDeviceModel("rnq01");
        req.setTimestamp(1700000000);
        session.sendSearchRequest(req);
        // Payload length 8: id length 1 'A', model length 1 'm', three zero bytes, then key length
        // 9 with no key bytes left.
        session.onReceiveData(new byte[] {(byte) 0x80, 0x08, 0x08, 0x01, 'A', 0x01, 'm', 0, 0, 0, 0x09});
        // The id length byte 0xF0 is -16 as a signed Java byte.
        session.onReceiveData(new byte[] {(byte) 0x80, 0x08, 0x02, (byte) 0xF0, 0x01});
        assertNull(rec.info);
        // Length 0x0B is 11 payload bytes, and this packet holds only 7 of them: id "ID", model
        // "m" and two zero bytes. Four bytes must follow in packets numbered from 1.
        session.onReceiveData(new byte[] {(byte) 0x80, 0x08, 0x0B, 0x02, 'I', 'D', 0x01, 'm', 0, 0});
        session.onReceiveData(new byte[] {0x02, 0, 0x02, 0x0A});
        assertNull(rec.info);
        // Packet 1 brings the last four bytes: the third zero, key length 2 and the key 0A 0B. The
        // reply completes with the key as hex text and the request's timestamp carried over.
        session.onReceiveData(new byte[] {0x01, 0, 0x02, 0x0A, 0x0B});
        assertEquals("ID", rec.info.getDeviceId());
        assertEquals("m", rec.info.getDeviceModel());
        assertEquals("0A0B", rec.info.getKey());
        assertEquals(1700000000, rec.info.getTimestamp());

        // without a link the connect reply cannot be written: the search for the device starts again
        session.onReceiveData(new byte[] {(byte) 0x80, 0x01, 0x02, 0x00, 0x00});
        // Exactly one active scan is the search that was started again.
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().size());
    }

    @Test
    public void emptySsidFailsAfterTheConnectReply() {
        StandInHeater heater = new StandInHeater("MTLINK_rnq01", "A4:C1:38:5E:20:01", "A4:C1:38:5E:20:02", "HT7700A1",
                "rnq01", new byte[] {1, 2});
        heater.powerOn();
        // an empty SSID cannot be sent: the step after the connect reply fails instead of writing
        config.startConfig("MTLINK", "rnq01", null, "", "pw", false);
        BleTestSupport.await("config fail", 3000, () -> rec.messages.contains(BleNetConfig.ConfigMessage.CONFIG_FAIL));
        // The heater saw one connection and its ssid is still null, so no SSID frame reached it.
        assertEquals(1, heater.connections);
        assertNull(heater.ssid);
    }

    /**
     * Lists and the volatile field let a test thread read what callbacks running on other threads
     * have stored.
     */
    static class Recorder implements ConfigListener {
        final List<FoundDevice> found = new CopyOnWriteArrayList<>();
        final List<BleNetConfig.ConfigMessage> messages = new CopyOnWriteArrayList<>();
        volatile DeviceSearchRspInfo info;

        @Override
        public void onFindDevice(FoundDevice foundDevice) {
            found.add(foundDevice);
        }

        @Override
        public void onReceiveDeviceInfo(DeviceSearchRspInfo deviceSearchRspInfo) {
            info = deviceSearchRspInfo;
        }

        @Override
        public void onReceiveThirdModel(String model) {
        }

        @Override
        public void onConfig(BleNetConfig.ConfigMessage configMessage) {
            messages.add(configMessage);
        }

        /**
         * Throws an index exception while no config message has arrived, so tests call it only
         * once one is expected.
         */
        BleNetConfig.ConfigMessage last() {
            return messages.get(messages.size() - 1);
        }
    }
}
