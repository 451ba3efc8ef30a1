/*
 * Loads alice's two devices, with the Upstairs group holding only d2, then opens
 * SelectDeviceActivity for that group and flips both ticks. Pressing done is expected to send hub
 * code 2043, leave d1 as the group's only member and finish the screen.
 */
package com.garrevan.garrevan.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;

import com.garrevan.garrevan.adapter.DeviceBindApi;
import com.garrevan.zhinengnuanju.AppDriver;
import com.garrevan.zhinengnuanju.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import standin.ApiServerStore;

@RunWith(RobolectricTestRunner.class)
public class SelectDeviceActivityTest extends HomeTestSupport {

    @Test
    public void savesTheTickedDevicesAsTheGroupsMembers() throws Exception {
        // d2 is added first yet is shown at row 1, as the tick check shows, with d1 at row 0.
        addDevice("d2", "Bedroom", true, true);
        addDevice("d1", "Living room", true, true);
        ApiServerStore.Group upstairs = store.addGroup(alice.uid, "Upstairs");
        store.setGroupMembers(alice.uid, upstairs.id, Arrays.asList("d2"));
        // The device list must arrive (code 2003) before the screen opens, so both rows exist.
        DeviceBindApi.requestDeviceList();
        await(2003);

        Intent intent = new Intent(AppDriver.app(), SelectDeviceActivity.class).putExtra("groupId", upstairs.id);
        Activity screen = AppDriver.start(intent);
        ListView rows = screen.findViewById(R.id.device_list);
        assertTrue(((CheckBox) rows.getChildAt(1).findViewById(R.id.chk_device)).isChecked());

        // tick the living room, untick the bedroom, then done
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        screen.findViewById(R.id.btn_fun_text).performClick();
        await(2043);
        AppDriver.idle();
        // get(0) is Upstairs, alice's only group.
        assertEquals(Arrays.asList("d1"), store.groupsOf(alice.uid).get(0).dids);
        assertTrue(screen.isFinishing());
    }
}
