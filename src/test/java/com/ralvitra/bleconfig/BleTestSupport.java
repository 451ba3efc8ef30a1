package com.ralvitra.bleconfig;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Puts the phone side in a state where BLE config may run, and waits for radio events. */
public final class BleTestSupport {
    private BleTestSupport() {
    }

    /** Grants location, turns location and Bluetooth on and gives the library a fresh manager. */
    public static void phoneReady(Application app) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        AppContextHolder.appContext = app;
        // the manager is a process-wide singleton bound to the adapter and context of its first use
        Class<?> holder = Class.forName("com.ralvitra.bleconfig.BleConfigManager$SingleDeviceManager");
        Field field = holder.getDeclaredField("manager");
        field.setAccessible(true);
        Constructor<BleConfigManager> ctor = BleConfigManager.class.getDeclaredConstructor();
        ctor.setAccessible(true);
        field.set(null, ctor.newInstance());
    }

    public static void await(String what, long millis, BooleanSupplier done) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Posted main-thread callbacks run only when the looper is idled here.
            shadowOf(Looper.getMainLooper()).idle();
            // Checked before the deadline, so a condition met on the last poll still passes.
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // await declares no checked exceptions, so an interrupt fails the test instead.
                throw new AssertionError(e);
            }
        }
    }
}
