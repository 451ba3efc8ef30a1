/*
 * Opens ShowDevice on the BLE heater model after its resources have been downloaded. The tests
 * read the ShadowWebView's last loaded URL, where each javascript: call made by the screen ends
 * up. They also call the page's "cloud" interface directly, as the page itself would. They cover
 * load and init, sending and pushing status, the rename and host-transfer menus, the hub codes the
 * screen turns into page calls, and closing.
 */
package com.garrevan.garrevan.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.webkit.WebView;

import com.garrevan.base.CloudJsInterface;
import com.garrevan.base.core.DialogWrapper;
import com.garrevan.base.core.MessageHub;
import com.garrevan.view.manager.DeviceTypeManager;
import com.garrevan.view.util.DeviceResourceHelper;
import com.garrevan.zhinengnuanju.AppDriver;
import com.garrevan.zhinengnuanju.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import standin.ApiServerCatalog;
import standin.ApiServerStore;

/**
 * The HTML device panel (ShowDevice) opened on the stand-in BLE heater: its page downloaded from
 * the stand-in API, the page's "cloud" object and the screen's calls into the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShowDeviceTest extends PanelTestSupport {
    /**
     * Loaded once the page has finished; the typeof guard keeps pages without init() from failing.
     */
    private static final String INIT = "javascript:if(typeof init == 'function') { init() }";

    private ShowDevice activity;
    private WebView web;
    private ShadowWebView page;

    @Override
    protected String model() {
        return ApiServerCatalog.BLE_HEATER_MODEL;
    }

    /** The model's resources, as a Home tap downloads them. */
    @Before
    public void downloadPage() {
        // JUnit runs the inherited setup first, so the device caches already hold this model when
        // its resources are downloaded; the test waits for code 2097.
        DeviceResourceHelper.download(DeviceTypeManager.getInstance().findDeviceType(model()));
        await(2097);
    }

    private void open() {
        // Uses the inherited open(), which also registers the controller for teardown.
        activity = open(ShowDevice.class).get();
        web = activity.findViewById(R.id.web_device);
        page = shadowOf(web);
    }

    @Test
    public void pageTalksToTheHeaterThroughCloud() throws Exception {
        // offline at first: no status query, the page is the last thing loaded
        device.setOnline(false);
        open();
        String url = page.getLastLoadedUrl();
        // The page is served as a content Uri through the app's FileProvider from the yhsqgg
        // folder under cloudWindow.
        assertTrue(url, url.startsWith("content://") && url.endsWith("/cloudWindow/yhsqgg/index.html"));
        // Robolectric's WebView loads nothing, so the finish callback is called by hand to reach
        // the init step.
        page.getWebViewClient().onPageFinished(web, url);
        assertEquals(INIT, page.getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loading_layout).getVisibility());

        // Set online only after opening, so getDevice reports online although no status query ran
        // on open.
        device.setOnline(true);
        CloudJsInterface cloud = (CloudJsInterface) page.getJavascriptInterface("cloud");
        JSONObject json = new JSONObject(cloud.getDevice());
        assertEquals("Living room", json.getString("name"));
        assertTrue(json.getBoolean("online"));

        // Sends data point 101 as 1; the wait ends when the screen pushes a post(' call that
        // carries it back to the page.
        cloud.send("{\"101\":1}");
        AppDriver.await("status pushed to the page", () -> page.getLastLoadedUrl().contains("post('")
                && page.getLastLoadedUrl().contains("\"101\":1"));
        assertEquals(1, store.status(DID).getInt("101"));
        // the page's init() reads the status pushed last
        assertEquals(1, new JSONObject(cloud.getDevice()).getJSONObject("as").getInt("101"));
    }

    @Test
    public void pageMenuRenamesAndTheOwnerHandsTheHeaterOn() {
        open();
        // Opening while online queries status; its post(' call shows the query has come back.
        AppDriver.await("queried status", () -> page.getLastLoadedUrl().contains("post('"));
        CloudJsInterface cloud = (CloudJsInterface) page.getJavascriptInterface("cloud");
        // Code 2035 opens the rename EditDialog, as the cast below shows.
        cloud.menu(2035);
        idle();
        DialogWrapper.EditDialog edit = (DialogWrapper.EditDialog) ShadowDialog.getLatestDialog();
        // Confirming the unchanged name gives the same_name_tip toast and leaves the dialog open.
        AppDriver.click(edit.getWindow().getDecorView(), activity.getString(R.string.confirm));
        assertEquals(activity.getString(R.string.same_name_tip), ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isShowing());
        edit.getEditText().setText("Bedroom");
        AppDriver.click(edit.getWindow().getDecorView(), activity.getString(R.string.confirm));
        // 2011 follows the saved rename; the store and the page's updateDeviceName call both carry
        // the new name.
        await(2011);
        idle();
        assertEquals("Bedroom", store.api.device(DID).name);
        assertTrue(page.getLastLoadedUrl().contains("updateDeviceName('Bedroom')"));

        // alice owns the heater and bob uses it too: she hands it to him as she leaves
        ApiServerStore.Account bob = store.addAccount("bob", "secret");
        // bob is bound without host rights, so he is the one user alice can hand the heater to.
        store.api.bind(bob.uid, DID, false);
        cloud.menu(2036);
        // Code 2036 leads to 2056, then a dialog whose go_tranfer button opens a list; item 0 is
        // chosen and confirmed.
        await(2056);
        idle();
        AppDriver.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.go_tranfer));
        ((DialogWrapper) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        AppDriver.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.confirm));
        // The transfer is done when alice has no binding left and bob's binding is the host.
        AppDriver.await("host handed on", () -> store.api.binding(alice.uid, DID) == null);
        assertTrue(store.api.binding(bob.uid, DID).host);
    }

    @Test
    public void screenCallsThePageAndClosesOnItsCodes() throws Exception {
        open();
        // the status queried on open goes to the page
        AppDriver.await("queried status", () -> page.getLastLoadedUrl().contains("post('")
                && page.getLastLoadedUrl().contains("\"101\":0"));
        // the page's init() reads the status queried last
        assertEquals(20, new JSONObject(((CloudJsInterface) page.getJavascriptInterface("cloud")).getDevice())
                .getJSONObject("as").getInt("102"));
        // Each hub code is followed by idle() so the screen handles it: 9001 calls offline(), 2005
        // reloads through init, 2011 pushes the cached name.
        device.setOnline(false);
        MessageHub.sendMsg(9001, DID);
        idle();
        assertEquals("javascript:offline()", page.getLastLoadedUrl());
        MessageHub.sendMsg(2005, DID);
        idle();
        assertEquals(INIT, page.getLastLoadedUrl());
        device.setName("Bedroom");
        MessageHub.sendMsg(2011, DID);
        idle();
        assertTrue(page.getLastLoadedUrl().contains("updateDeviceName('Bedroom')"));
        // the heater's notice and info report come from the cloud
        store.sendNotice(DID, "typeDevice");
        // The notice ends in updateUnreadMsgCount('0').
        AppDriver.await("unread count", () -> page.getLastLoadedUrl().contains("updateUnreadMsgCount('0')"));
        store.reportInfo(DID, 1);
        AppDriver.await("info report", () -> page.getLastLoadedUrl().contains("\"1006\":\"1\""));
        // reportInfo(DID, 1) reaches the page as 1006 "1", together with 1004 holding the heater's
        // model.
        assertTrue(page.getLastLoadedUrl().contains("\"1004\":\"" + model() + "\""));

        ((CloudJsInterface) page.getJavascriptInterface("cloud")).close();
        idle();
        assertTrue(activity.isFinishing());
    }
}
