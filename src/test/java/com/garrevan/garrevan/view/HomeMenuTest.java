/*
 * Tests the per-device menu of the Home list, which HomeTestSupport.menu reaches through a row's
 * more button and an item index. Each test seeds the store and opens Home, then picks an entry. It
 * waits for the hub messages that entry produces before comparing the store with the names the
 * list shows.
 */
package com.garrevan.garrevan.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.garrevan.base.core.DialogWrapper;
import com.garrevan.zhinengnuanju.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import standin.ApiServerStore;

@RunWith(RobolectricTestRunner.class)
public class HomeMenuTest extends HomeTestSupport {
    /**
     * Positions passed to performItemClick, so they must follow the order of the entries in the
     * menu dialog.
     */
    private static final int PIN = 1;
    private static final int RENAME = 2;
    private static final int UNBIND = 3;

    @Test
    public void renameRefusesATakenNameAndKeepsFortyCharacters() throws Exception {
        // The devices are added d2 first, but before any pin the list shows d1 first.
        addDevice("d2", "Bedroom", true, true);
        addDevice("d1", "Living room", true, true);
        openHome();

        menu("d1", RENAME);
        DialogWrapper.EditDialog edit = (DialogWrapper.EditDialog) dialog();
        // The name is already used by d2: a toast appears, the dialog stays, and the stored name
        // is untouched.
        edit.getEditText().setText("Bedroom");
        press(edit, R.string.confirm);
        assertEquals(app().getString(R.string.same_name_tip), ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isShowing());
        assertEquals("Living room", store.device("d1").name);

        // The name is 45 characters long, and only the first 40 are kept: "Heater in the hall by
        // the front door, le".
        String long45 = "Heater in the hall by the front door, left 45";
        edit.getEditText().setText(long45);
        press(edit, R.string.confirm);
        // Waits for 2011, then idles so the refreshed list is in place before shownNames().
        await(2011);
        idle();
        assertFalse(edit.isShowing());
        assertEquals(long45.substring(0, 40), store.device("d1").name);
        assertEquals(Arrays.asList(long45.substring(0, 40), "Bedroom"), shownNames());
    }

    @Test
    public void pinToTopSavesTheNewOrder() throws Exception {
        addDevice("d2", "Bedroom", true, true);
        addDevice("d1", "Living room", true, true);
        openHome();
        menu("d2", PIN);
        // The wait for 3028 is followed by 2003, the same message reload() waits for after
        // requesting the device list.
        await(3028);
        await(2003);
        idle();
        assertEquals(Arrays.asList("Bedroom", "Living room"), shownNames());
    }

    @Test
    public void unbindHandsAnOwnedDeviceOverAndDeletesASharedOne() throws Exception {
        ApiServerStore.Account bob = store.addAccount("bob", "pw");
        store.addDevice("shared", standin.ApiServerCatalog.HEATER_MODEL, "k1", "Bob's heater", null);
        store.bind(bob.uid, "shared", true);
        store.bind(alice.uid, "shared", false);
        addDevice("mine", "My heater", true, true);
        store.bind(bob.uid, "mine", false);
        openHome();

        // her own device has another user: she hands it to bob before leaving
        menu("mine", UNBIND);
        await(2056);
        idle();
        // go_tranfer opens the user list, and index 0 is the only other account bound to "mine".
        press(dialog(), R.string.go_tranfer);
        DialogWrapper users = dialog();
        users.getListView().performItemClick(null, 0, 0);
        idle();
        press(dialog(), R.string.confirm);
        await(3003);
        idle();
        assertNull(store.binding(alice.uid, "mine"));
        assertTrue(store.binding(bob.uid, "mine").host);
        assertEquals(Arrays.asList("Bob's heater"), shownNames());

        // a device shared with alice is simply removed from her list
        menu("shared", UNBIND);
        // For a device she does not host, a confirm dialog opens at once, with no 2056 wait.
        press(dialog(), R.string.confirm);
        await(3003);
        idle();
        assertNull(store.binding(alice.uid, "shared"));
        assertTrue(shownNames().isEmpty());
        // no loading dialog is left on screen
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }
}
