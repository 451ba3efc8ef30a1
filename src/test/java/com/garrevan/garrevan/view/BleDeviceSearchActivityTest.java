/*
 * Checks that the BLE search screen lists only nearby heaters whose model is in the catalogue, and
 * that tapping one opens the Wi-Fi form. The test waits for the screen's catalogue to load, then
 * powers on one catalogue heater and one of an unknown model. It expects one row whose click
 * starts app_config_set_wifi with the heater model, add type 300 and config origin 2.
 */
package com.garrevan.garrevan.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.garrevan.zhinengnuanju.R;
import com.ralvitra.bleconfig.BleTestSupport;
import com.ralvitra.bleconfig.StandInHeater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.ApiServerCatalog;

@RunWith(RobolectricTestRunner.class)
public class BleDeviceSearchActivityTest extends ConfigTestSupport {

    @Test
    public void aNearbyHeaterIsListedAndOpensItsWifiForm() throws Exception {
        Activity screen = start(BleDeviceSearchActivity.class, new Intent(app, BleDeviceSearchActivity.class));
        // Reads the private categories field by reflection, so renaming that field breaks this
        // wait rather than the app.
        BleTestSupport.await("catalogue", 3000, () -> ReflectionHelpers.getField(screen, "categories") != null);
        heater("HT7700B1", "A4:C1:38:00:02:01").powerOn();
        // a device of no catalogue model is not listed
        new StandInHeater("MTLINK_zz999", "A4:C1:38:00:02:02", "A4:C1:38:00:02:03", "X1", "zz999", KEY).powerOn();
        idle();

        RecyclerView grid = screen.findViewById(R.id.rv_search);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(1, grid.getAdapter().getItemCount());
        // Measuring and laying out at 1080 by 1920 creates the grid's child views; without it
        // findViewHolderForAdapterPosition returns null.
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 1920);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent form = shadowOf(screen).getNextStartedActivity();
        assertEquals("app_config_set_wifi", form.getAction());
        assertEquals(ApiServerCatalog.HEATER_MODEL, form.getStringExtra("deviceModel"));
        assertEquals("300", form.getStringExtra("deviceAddType"));
        // Origin 2 is also what the BLE strip of the catalogue screen sends, and
        // ConfigSetWifiActivityTest routes it to the BLE status screen.
        assertEquals(2, form.getIntExtra("deviceConfigFrom", 0));
    }
}
