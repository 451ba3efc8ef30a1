/*
 * Robolectric tests that open DeviceActivity and drive it the way a user and the message hub
 * would. The three helpers are used by every test: open() builds the screen, text() reads a tagged
 * widget inside the panel container, and dialogRoot() gives the window that clicks search. Each
 * test then checks the result in two places, on screen and in the inherited store under DID. A
 * command counts only when the store's status or binding changes, not just the widget text. Hub
 * messages carry a device id, and the tests show that a message for another id leaves the panel
 * unchanged.
 */
package com.garrevan.garrevan.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.garrevan.base.core.DialogWrapper;
import com.garrevan.base.core.MessageHub;
import com.garrevan.zhinengnuanju.AppDriver;
import com.garrevan.zhinengnuanju.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ApiServerStore;

/**
 * The XML device panel (DeviceActivity) opened on the stand-in heater: its panel file built by the
 * view engine, commands through the IoT client, the offline layer and the panel menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceActivityTest extends PanelTestSupport {

    /**
     * Delivers window focus before get(), then idles, so work the activity posted has run before
     * any caller asserts on its views.
     */
    private DeviceActivity open() {
        DeviceActivity activity = open(DeviceActivity.class).windowFocusChanged(true).get();
        idle();
        return activity;
    }

    /**
     * Looks the widget up by tag inside container_frame_layout only. A missing tag throws
     * NullPointerException, and a tagged view that is not a TextView throws ClassCastException.
     */
    private static String text(DeviceActivity activity, String tag) {
        return ((TextView) activity.findViewById(R.id.container_frame_layout).findViewWithTag(tag))
                .getText().toString();
    }

    /**
     * Uses the decor view so that a text search covers the whole window of the newest dialog, its
     * buttons included.
     */
    private static View dialogRoot() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void panelShowsTheHeaterAndItsControlsCommandIt() throws Exception {
        final DeviceActivity activity = open();
        assertEquals(View.GONE, activity.findViewById(R.id.loading_layout).getVisibility());
        assertEquals("Living room", text(activity, "name"));
        // the status queried on open fills the bound widgets
        AppDriver.await("status", () -> text(activity, "power_state").equals("Power: Off"));
        // Two tags, power_state and power, show the same "Power: Off" text from one status answer.
        assertEquals("Target temperature: 20 °C", text(activity, "temperature"));
        assertEquals("Power: Off", text(activity, "power"));

        // The test waits for the widget before reading the store, so status key "101" holding 1
        // proves the command reached the device record and not only the screen.
        activity.findViewById(R.id.container_frame_layout).findViewWithTag("power").performClick();
        AppDriver.await("power on", () -> text(activity, "power_state").equals("Power: On"));
        assertEquals(1, store.status(DID).getInt("101"));
        // temp_up raises the target by one step: 20 becomes 21, which shows on screen and is
        // stored under key "102".
        activity.findViewById(R.id.container_frame_layout).findViewWithTag("temp_up").performClick();
        AppDriver.await("21 degrees", () -> text(activity, "temperature").equals("Target temperature: 21 °C"));
        assertEquals(21, store.status(DID).getInt("102"));
    }

    @Test
    public void offlineLayerFollowsTheDeviceAndTheCloseCodeEndsThePanel() {
        DeviceActivity activity = open();
        // Right after open the device is online, so the layer starts hidden.
        View offline = activity.findViewById(R.id.offline_status_layout);
        assertEquals(View.GONE, offline.getVisibility());
        // the heater drops off the cloud: its push brings up the layer
        store.setOnline(DID, false);
        AppDriver.await("offline layer", () -> offline.getVisibility() == View.VISIBLE);
        // Message 2005 for this device hides the layer again.
        MessageHub.sendMsg(2005, DID);
        idle();
        // Message 2006 names another id, so it is ignored; the GONE check below proves the id
        // filter.
        MessageHub.sendMsg(2006, "OTHER");
        idle();
        assertEquals(View.GONE, offline.getVisibility());
        // Message 2006 for this device shows the layer, and message 2005 then hides it.
        MessageHub.sendMsg(2006, DID);
        idle();
        assertEquals(View.VISIBLE, offline.getVisibility());
        MessageHub.sendMsg(2005, DID);
        idle();
        assertEquals(View.GONE, offline.getVisibility());
        // Message 9001 for this device also brings the layer up.
        MessageHub.sendMsg(9001, DID);
        idle();
        assertEquals(View.VISIBLE, offline.getVisibility());

        // Message 3003 ends the panel only when it carries this device's id.
        MessageHub.sendMsg(3003, "OTHER");
        idle();
        assertFalse(activity.isFinishing());
        MessageHub.sendMsg(3003, DID);
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void renameSendsOnlyAChangedName() {
        DeviceActivity activity = open();
        // Message 2035 opens an edit dialog prefilled with the current name.
        MessageHub.sendMsg(2035, DID);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Living room", ((DialogWrapper.EditDialog) dialog).getEditText().getText().toString());
        // Confirming an unchanged name only shows same_name_tip and leaves the dialog open.
        AppDriver.click(dialogRoot(), activity.getString(R.string.confirm));
        idle();
        assertEquals(activity.getString(R.string.same_name_tip), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        ((DialogWrapper.EditDialog) dialog).getEditText().setText("Bedroom");
        AppDriver.click(dialogRoot(), activity.getString(R.string.confirm));
        // The store and dialog checks wait for message 2011, which await returns non-null.
        assertNotNull(await(2011));
        assertEquals("Bedroom", store.api.device(DID).name);
        assertFalse(dialog.isShowing());
        // the panel shows the new name
        assertEquals("Bedroom", text(activity, "name"));
    }

    @Test
    public void ownerDeletesAfterTheUserCheckASharedUserAtOnce() {
        DeviceActivity activity = open();
        // the owner, the device's only user: users are checked first, then the delete is confirmed
        MessageHub.sendMsg(2036, DID);
        // For the owner, message 2056 arrives before the confirm dialog opens.
        assertNotNull(await(2056));
        idle();
        Dialog ownerDialog = ShadowDialog.getLatestDialog();
        AppDriver.click(dialogRoot(), activity.getString(R.string.confirm));
        AppDriver.await("owner unbound", () -> store.api.binding(alice.uid, DID) == null);

        // a user the heater is shared with is asked at once, without the users check
        ApiServerStore.Account bob = store.addAccount("bob", "secret");
        // The second account is bound as a non-host user.
        store.api.bind(bob.uid, DID, false);
        signIn(bob);
        device.setShared(true);
        MessageHub.sendMsg(2036, DID);
        idle();
        // A new dialog opens without any 2056 wait, so it cannot be the owner's earlier one.
        assertNotSame(ownerDialog, ShadowDialog.getLatestDialog());
        AppDriver.click(dialogRoot(), activity.getString(R.string.confirm));
        AppDriver.await("shared user unbound", () -> store.api.binding(bob.uid, DID) == null);
    }
}
