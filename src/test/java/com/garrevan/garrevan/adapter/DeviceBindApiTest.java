/*
 * Drives DeviceBindApi against the in-process API server set up by ApiTestSupport while signed in
 * as alice. Each test checks the result twice: through the hub message it awaits, and through the
 * server's ApiServerStore or the app's DeviceManager and GroupManager. A test first builds server
 * state (devices through heater, bindings, groups, codes), then makes one call, then awaits a
 * message code before reading state, because the replies arrive on other threads. signIn switches
 * the current account partway through, so one test can act first as alice and then as bob.
 */
package com.garrevan.garrevan.adapter;

import com.ixritec.ralvitra.util.AppState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.garrevan.base.data.CloudDbHelper;
import com.garrevan.base.data.DbConstants;
import com.garrevan.base.data.GroupManager;
import com.garrevan.base.define.Constant;
import com.garrevan.base.domain.Device;
import com.garrevan.base.util.ActivityHolder;
import com.garrevan.base.util.ToastUtil;
import com.garrevan.garrevan.logic.AccountHolder;
import com.garrevan.garrevan.service.DeviceManager;
import com.ixritec.ralvitra.bean.export.DeviceModelMapInfo;
import com.ixritec.ralvitra.bean.export.Group;
import com.ixritec.ralvitra.bean.export.User;
import com.ixritec.ralvitra.bean.export.WXAccessTokenInfo;
import com.ixritec.ralvitra.util.EnumData;
import com.ixritec.ralvitra.util.export.Constant.USER_LOGIN_TYPE;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import standin.ApiServerCatalog;
import standin.ApiServerStore;

@RunWith(RobolectricTestRunner.class)
public class DeviceBindApiTest extends ApiTestSupport {

    /**
     * Registers a heater on the server with key "key-"+did, name "Heater "+did and serial
     * "SN"+did. For example, heater("d2", true) can then be bound by "SNd2", and its name stays
     * "Heater d2" until something renames it.
     */
    private ApiServerStore.Device heater(String did, boolean online) {
        ApiServerStore.Device d = store.addDevice(did, ApiServerCatalog.HEATER_MODEL, "key-" + did, "Heater " + did, "SN" + did);
        d.online = online;
        return d;
    }

    private static Device local(String did) {
        Device d = new Device();
        d.setDid(did);
        return d;
    }

    @Test
    public void hostMustHandOverBeforeLeavingASharedDevice() {
        heater("d1", true);
        ApiServerStore.Account bob = store.addAccount("bob", "pw");
        store.bind(alice.uid, "d1", true);
        store.bind(bob.uid, "d1", false);

        DeviceBindApi.getDeviceUsers("d1");
        @SuppressWarnings("unchecked")
        List<User> users = (List<User>) await(2056);
        assertEquals(2, users.size());
        assertEquals(1, users.get(0).getHost());
        assertEquals(bob.uid, users.get(1).getUid());

        DeviceBindApi.deleteDevice(local("d1"));
        // alice is still host while bob shares d1, so her delete is refused and her binding stays.
        assertNotNull(await(3004));
        assertNotNull(store.binding(alice.uid, "d1"));

        // Handing over to bob removes alice's binding and makes bob host; bob, now the only user,
        // can then delete, which leaves d1 with no users.
        DeviceBindApi.unbindDevice("d1", EnumData.UnbindType.HOST_UNBIND, bob.uid);
        assertEquals("d1", await(3003));
        assertNull(store.binding(alice.uid, "d1"));
        assertTrue(store.binding(bob.uid, "d1").host);

        signIn(bob.uid, bob.apiKey);
        DeviceBindApi.deleteDevice(local("d1"));
        assertEquals("d1", await(3003));
        assertTrue(store.usersOf("d1").isEmpty());
    }

    @Test
    public void renameOnlyADeviceOfTheAccount() {
        heater("d1", true);
        heater("d2", true);
        store.bind(alice.uid, "d1", true);

        DeviceBindApi.renameDevice("d1", "Bedroom");
        await(2011);
        assertEquals("Bedroom", store.device("d1").name);

        DeviceBindApi.renameDevice("d2", "Hall");
        // d2 exists on the server but is not bound to alice, so the rename fails with a String
        // payload and the name stays "Heater d2".
        assertTrue(await(2012) instanceof String);
        assertEquals("Heater d2", store.device("d2").name);
    }

    @Test
    public void provisionedDeviceIsAddedThenRefusedToASecondAccountUntilReset() throws Exception {
        heater("d1", true);
        DeviceBindApi.addDevice("d1", ApiServerCatalog.HEATER_MODEL, "key-d1", "1700000000", null, "30.5", "114.3");
        await(3022);
        await(2003);
        assertNotNull(DeviceManager.getInstance().findDevice("d1"));

        ApiServerStore.Account bob = store.addAccount("bob", "pw");
        signIn(bob.uid, bob.apiKey);
        // The same arguments now come from bob; the server refuses them with BOUND_BY_OTHER and
        // bindLimit "1" as long as alice's binding stands.
        DeviceBindApi.addDevice("d1", ApiServerCatalog.HEATER_MODEL, "key-d1", "1700000000", null, "30.5", "114.3");
        JSONObject refused = (JSONObject) await(3015);
        assertEquals(ApiServerStore.BOUND_BY_OTHER, refused.getInt("code"));
        assertEquals("1", refused.getString("bindLimit"));

        // A reset with the wrong key gets a different message than the one with key-d1, and only
        // the reset with key-d1 clears every user of d1.
        DeviceBindApi.resetDevice("d1", "wrong", "1700000000");
        assertNotNull(await(9028));
        DeviceBindApi.resetDevice("d1", "key-d1", "1700000000");
        assertEquals("d1", await(9027));
        assertTrue(store.usersOf("d1").isEmpty());
    }

    @Test
    public void scannedCodesBindOnlineDevicesAndSharedOnes() throws Exception {
        heater("d1", false);
        String ts = "1700000000";
        // The scanned code is a signature over the timestamp's bytes, made with the same key that
        // heater gave d1.
        String sign = ToastUtil.computeSign(ts.getBytes(), "key-d1");
        DeviceBindApi.bindDevice("d1", ApiServerCatalog.HEATER_MODEL, sign, ts, null);
        // d1 was created offline, so this bind is refused; the same sign and ts succeed once
        // setOnline marks d1 online.
        assertEquals(ApiServerStore.DEVICE_NOT_CONNECTED, ((JSONObject) await(10038)).getInt("code"));

        store.setOnline("d1", true);
        DeviceBindApi.bindDevice("d1", ApiServerCatalog.HEATER_MODEL, sign, ts, null);
        assertEquals("d1", await(3014));
        assertTrue(store.binding(alice.uid, "d1").host);

        ApiServerStore.Account bob = store.addAccount("bob", "pw");
        String shareCode = store.issueShareCode(alice.uid, "d1");
        signIn(bob.uid, bob.apiKey);
        DeviceBindApi.bindByShareCode(shareCode);
        assertEquals("d1", await(3014));
        assertFalse(store.binding(bob.uid, "d1").host);

        heater("d2", true);
        // The device is looked up by serial, so "SNd2" finds d2 and bob becomes its host because
        // nobody else holds it; an unknown serial is refused with ILLEGAL_CODE.
        DeviceBindApi.bindBySn("SNd2");
        assertEquals("d2", await(3014));
        assertTrue(store.binding(bob.uid, "d2").host);
        DeviceBindApi.bindBySn("SNnothing");
        assertEquals(ApiServerStore.ILLEGAL_CODE, ((JSONObject) await(3032)).getInt("code"));
    }

    @Test
    public void deviceInfoRefreshesTheLocalRecord() {
        heater("d1", true);
        store.bind(alice.uid, "d1", true);
        DeviceBindApi.requestDeviceList();
        await(2003);
        // The name is changed only on the server, so "Attic" can reach DeviceManager only through
        // syncDeviceInfo.
        store.device("d1").name = "Attic";
        DeviceBindApi.syncDeviceInfo("d1");
        assertEquals("d1", await(2030));
        assertEquals("Attic", DeviceManager.getInstance().findDevice("d1").getName());
    }

    @Test
    public void aDeviceWithoutNameOrResourceVersionIsKeptAndRefreshed() {
        // n1 has no resource version and n2 has no name; neither record is dropped, and later
        // server changes to them (resVer "1", order 9) still reach the local records.
        heater("n1", true).resVer = null;
        heater("n2", true).name = null;
        store.bind(alice.uid, "n1", true);
        store.bind(alice.uid, "n2", true);
        // a device first known from its info is kept in the list too
        DeviceBindApi.syncDeviceInfo("n1");
        assertEquals("n1", await(2030));
        assertNotNull(DeviceManager.getInstance().findDevice("n1"));
        store.device("n1").resVer = "1";
        DeviceBindApi.syncDeviceInfo("n1");
        assertEquals("n1", await(2030));
        assertEquals("1", DeviceManager.getInstance().findDevice("n1").getResVer());
        DeviceBindApi.requestDeviceList();
        await(2003);
        // The order is set on alice's binding, not on the device, and only the next device list
        // carries it into DeviceManager.
        store.binding(alice.uid, "n2").order = 9;
        DeviceBindApi.requestDeviceList();
        await(2003);
        assertEquals(9, DeviceManager.getInstance().findDevice("n2").getOrder());
    }

    @Test
    public void groupMembersAreReplacedHereAndOnTheServer() {
        heater("d1", true);
        heater("d2", true);
        store.bind(alice.uid, "d1", true);
        store.bind(alice.uid, "d2", true);
        ApiServerStore.Group living = store.addGroup(alice.uid, "Living room");
        living.dids.add("d2");
        DeviceBindApi.requestDeviceList();
        await(2003);
        // Loading the device list also fills GroupManager, here with a group that holds only d2.
        assertEquals(Arrays.asList("d2"), Arrays.asList(GroupManager.getInstance().getGroup(living.id).getDeviceIds().toArray()));

        Group group = new Group();
        group.setId(living.id);
        // The new member list replaces the old one rather than adding to it: afterwards the group
        // holds d1 and not d2, both on the server and locally.
        group.setDids(Arrays.asList("d1"));
        DeviceBindApi.updateGroup(group);
        assertEquals(living.id, await(2043));
        assertEquals(Arrays.asList("d1"), living.dids);
        assertTrue(GroupManager.getInstance().getGroup(living.id).getDeviceIds().contains("d1"));
        assertFalse(GroupManager.getInstance().getGroup(living.id).getDeviceIds().contains("d2"));

        // d9 is no device of alice, so the whole update is refused and the server keeps [d1]
        // instead of adding only the valid member.
        group.setDids(Arrays.asList("d1", "d9"));
        DeviceBindApi.updateGroup(group);
        assertTrue(await(2044) instanceof String);
        assertEquals(Arrays.asList("d1"), living.dids);
    }

    @Test
    public void sortSavesTheOrderOfEachDevice() throws Exception {
        heater("d1", true);
        heater("d2", true);
        store.bind(alice.uid, "d1", true);
        store.bind(alice.uid, "d2", true);
        // The test expects bindingsOf to list d1, which was given order 2, ahead of d2, which was
        // given order 1.
        JSONObject order = new JSONObject().put("devices", new JSONArray()
                .put(new JSONObject().put("did", "d1").put("order", 2))
                .put(new JSONObject().put("did", "d2").put("order", 1)));
        DeviceBindApi.sortDevices(order);
        await(3028);
        assertEquals("d1", store.bindingsOf(alice.uid).get(0).did);
    }

    @Test
    public void signedCallsNeedTheRightKeyAndTheCloudLink() throws Exception {
        heater("d1", true);
        store.bind(alice.uid, "d1", true);
        // With a wrong apiKey the server refuses the signature, so the rename message carries
        // "signature refused" and the name is unchanged.
        signIn(alice.uid, "not-the-key");
        DeviceBindApi.renameDevice("d1", "Bedroom");
        assertEquals("signature refused", await(2012));
        assertEquals("Heater d1", store.device("d1").name);

        // without the cloud link a signed call fails once, here, and is not sent unsigned
        signIn(alice.uid, alice.apiKey);
        AppState.cloudConnected = false;
        DeviceBindApi.renameDevice("d1", "Bedroom");
        assertEquals(ToastUtil.getString(com.garrevan.baseapp.R.string.tip_server_unconnect), await(2012));
        // The wait leaves time for any later message; codes() must then hold no further 2012.
        Thread.sleep(300);
        assertFalse(codes().contains(2012));
        assertEquals("Heater d1", store.device("d1").name);
    }

    @Test
    public void httpErrorsAndAnUnreachableServerGiveTheFailureCode() {
        // A base URL under a path the server does not serve produces an HTTP error response, which
        // is reported as http_bad_response.
        pointAt(server.url() + "/nowhere");
        DeviceBindApi.getDeviceUsers("d1");
        assertEquals(ToastUtil.getString(com.garrevan.baseapp.R.string.http_bad_response), await(2057));

        // With the server stopped no connection can be made, and the report changes to
        // tip_server_unconnect.
        server.stop();
        DeviceBindApi.requestModelMap("MTLINK_x");
        assertEquals(ToastUtil.getString(com.garrevan.baseapp.R.string.tip_server_unconnect), await(2096));
    }

    @Test
    public void aRequestStillInFlightIsNotSentTwice() throws Exception {
        // The socket accepts connections but never answers, so the first request is still in
        // flight when the second one is made.
        try (ServerSocket silent = new ServerSocket(0)) {
            pointAt("http://127.0.0.1:" + silent.getLocalPort());
            DeviceBindApi.requestAppVersion("zhinengnuanju");
            DeviceBindApi.requestAppVersion("zhinengnuanju");
            Socket first = silent.accept();
            // A second accept within 500 ms would mean the duplicate reached the socket.
            silent.setSoTimeout(500);
            try {
                silent.accept();
                throw new AssertionError("the duplicate was sent");
            } catch (java.net.SocketTimeoutException expected) {
                // only one connection
            }
            // Closing the accepted socket ends the first request without an answer; that posts the
            // awaited message once, and the pause then shows the duplicate posts nothing.
            first.close();
        }
        await(9029);
        Thread.sleep(200);
        assertFalse(codes().contains(9029));
    }

    @Test
    public void versionThirdModelAndNews() throws Exception {
        // The reply is stored in ActivityHolder.appVersion with its version code 7, force 1 and
        // download URL, so it is read from there instead of from the message.
        store.setVersion("zhinengnuanju", 7, 1, server.url() + "/app.apk");
        DeviceBindApi.requestAppVersion("zhinengnuanju");
        await(9000);
        assertEquals(7, ActivityHolder.appVersion.getVersionCode());
        assertEquals(1, ActivityHolder.appVersion.getForce());
        assertEquals(server.url() + "/app.apk", ActivityHolder.appVersion.getUrl());

        store.addModelMap("MTLINK_yh", ApiServerCatalog.BLE_HEATER_MODEL, "4321");
        DeviceBindApi.requestModelMap("MTLINK_yh");
        DeviceModelMapInfo info = (DeviceModelMapInfo) await(2095);
        assertEquals(ApiServerCatalog.BLE_HEATER_MODEL, info.getModel());
        assertEquals("4321", info.getModelPin());
        DeviceBindApi.requestModelMap("MTLINK_unknown");
        await(2096);

        store.addNews("zhinengnuanju", "n1", "Winter tips", "http://127.0.0.1/n1", 1);
        store.addNews("zhinengnuanju", "n2", "New heater", "http://127.0.0.1/n2", 2);
        // The test expects exactly one row, titled "New heater", the item added with the higher
        // last argument.
        DeviceBindApi.requestLatestNews("zhinengnuanju", 1);
        CloudDbHelper db = new CloudDbHelper(ActivityHolder.appContext);
        long end = System.currentTimeMillis() + 5000;
        int rows = 0;
        // No awaited message marks the end of the news request here, so the table is polled every
        // 20 ms for up to 5 s until a row appears.
        while (rows == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            try (Cursor c = db.queryRows(DbConstants.INFORMATION_TABLE, null, null, null, null, null, null)) {
                rows = c.getCount();
                if (rows == 1 && c.moveToFirst()) {
                    assertEquals("New heater", c.getString(c.getColumnIndex(DbConstants.INFO_TITLE_COL)));
                }
            }
        }
        assertEquals(1, rows);
    }

    @Test
    public void wechatLoginMakesTheAccountCurrent() {
        ApiServerStore.Account carol = store.addAccount("carol", "token-c");
        carol.wechatHeadImgUrl = "http://127.0.0.1/head.png";
        String code = store.issueWechatCode(carol.uid);
        // carol's code brings her WeChat profile with its head image URL, and then makes her the
        // current account with login type WEIXIN.
        DeviceBindApi.loginByWechat("wxapp", code);
        assertEquals("http://127.0.0.1/head.png", ((WXAccessTokenInfo) await(1041)).getHeadimgurl());
        User user = (User) await(1003);
        assertEquals(carol.uid, user.getOpenId());
        assertEquals(USER_LOGIN_TYPE.WEIXIN, AccountHolder.user.getType());

        // A second login with the same code gets a different message, 1004.
        DeviceBindApi.loginByWechat("wxapp", code);
        assertNotNull(await(1004));
    }

    @Test
    public void syncBringsProfileAndDevicesAndAvatarRoundTrips() {
        alice.nickname = "Alice";
        heater("d1", true);
        store.bind(alice.uid, "d1", true);
        // One call brings both the profile (nickname "Alice") and the device list, each in its own
        // message.
        DeviceBindApi.syncDevices();
        assertEquals("Alice", ((User) await(1003)).getNickname());
        await(2003);
        assertNotNull(DeviceManager.getInstance().findDevice("d1"));

        // Five bytes are enough, since the round trip is checked only by the length of the
        // downloaded file.
        byte[] image = {(byte) 0xff, (byte) 0xd8, 1, 2, 3};
        DeviceBindApi.uploadImage("faceImage.jpg", Base64.getEncoder().encodeToString(image));
        // The returned URL also becomes the current user's avatar; downloading it writes the file
        // under cloudWindowDir/Avatar, named as the message says.
        String url = (String) await(9025);
        assertEquals(url, AccountHolder.user.getAvatar());
        DeviceBindApi.downloadAvatar(url);
        String name = (String) await(1031);
        assertEquals(image.length, new File(Constant.cloudWindowDir + "/Avatar/" + name).length());
    }
}
