/*
 * Drives ScanCodeActivity through its "app_scan_code" action: each test encodes a text as a QR
 * picture and feeds it back as the album pick's result. It then idles the main looper in real time
 * until the hub reports a code or a dialog shows. Serial-number and dongle codes that the store
 * knows end in 3014 carrying the bound did, and an unknown serial ends in 3032 with the scanner
 * left open. Text of no known kind shows the illegal-code dialog and sends no hub code.
 */
package com.garrevan.garrevan.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrevan.base.core.DialogWrapper;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.ActionIntents;
import com.garrevan.garrevan.adapter.ApiTestSupport;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import standin.ApiServerCatalog;

/** ScanCodeActivity ("app_scan_code"): a QR picture picked from the album is decoded and bound. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScanCodeTest extends ApiTestSupport {

    private static File qrImage(String text) throws Exception {
        // A 240 by 240 module matrix; set modules become black pixels and clear ones white, giving
        // a plain black-on-white PNG in a temp file.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < m.getWidth(); x++) {
            for (int y = 0; y < m.getHeight(); y++) {
                img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        File file = Files.createTempFile("qr", ".png").toFile();
        ImageIO.write(img, "png", file);
        return file;
    }

    /** Opens the scanner for deviceModel (null: none) and picks the picture of text through the album button. */
    private ScanCodeActivity scanPicture(String text, String deviceModel) throws Exception {
        Intent intent = ActionIntents.createActionIntent("app_scan_code").putExtra("deviceModel", deviceModel);
        // Checks that the action resolves to ScanCodeActivity through the package manager, and
        // only then builds that activity directly.
        assertEquals(ScanCodeActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name);
        ScanCodeActivity activity = Robolectric.buildActivity(ScanCodeActivity.class, intent).setup().get();
        activity.findViewById(R.id.tv_album).performClick();
        // The album button must start some activity; only its existence is checked before the
        // result is handed back.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertNotNull(pick);
        // The result's data is a file Uri to the generated picture.
        Intent picked = new Intent().setData(Uri.fromFile(qrImage(text)));
        // the decoder thread's answer queues behind the wait dialog's first layout, as on a phone
        synchronized (Looper.getMainLooper().getQueue()) {
            activity.onActivityResult(1, Activity.RESULT_OK, picked);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return activity;
    }

    private static void until(String what, BooleanSupplier done) throws InterruptedException {
        // Waits at most 30 s of wall time, idling the main looper each round and sleeping 20 ms so
        // worker threads can make progress.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static boolean shows(View view, String text) {
        // isShown also requires every ancestor to be visible; the search is depth first and stops
        // at the first match.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void aSerialNumberCodeBindsTheDeviceAndClosesTheScanner() throws Exception {
        // The device is registered with serial 20230001234 and the picture carries that serial
        // after an SN prefix.
        store.addDevice("did-sn-1", ApiServerCatalog.HEATER_MODEL, "k1", "Heater", "20230001234");
        store.setOnline("did-sn-1", true);
        final ScanCodeActivity activity = scanPicture("SN20230001234", null);
        // until drives the looper until code 3014 arrives; await then removes it and returns its
        // payload, the bound did.
        until("3014", () -> codes().contains(3014));
        assertEquals("did-sn-1", await(3014));
        until("the scanner to close", activity::isFinishing);
        // host true means alice was bound as the heater's host.
        assertTrue(store.binding(alice.uid, "did-sn-1").host);
    }

    @Test
    public void aDongleCodeIsBoundAsTheModelTheScannerWasOpenedFor() throws Exception {
        // The dongle has an empty key and no serial; the picture holds its did alone, and the
        // scanner is opened for the heater model.
        store.addDevice("A4C138000201", ApiServerCatalog.HEATER_MODEL, "", "Dongle", null);
        store.setOnline("A4C138000201", true);
        scanPicture("A4C138000201", ApiServerCatalog.HEATER_MODEL);
        until("3014", () -> codes().contains(3014));
        assertEquals("A4C138000201", await(3014));
        assertTrue(store.binding(alice.uid, "A4C138000201").host);
    }

    @Test
    public void aCodeOfNoKnownKindIsRefusedAndAServerRefusalIsShown() throws Exception {
        final ScanCodeActivity activity = scanPicture("hello, this is no device", null);
        final String illegal = activity.getString(R.string.illegal_code);
        until("the illegal-code dialog", () -> activity.getDialog() != null && activity.getDialog().isShowing()
                && shows(activity.getDialog().getWindow().getDecorView(), illegal));
        DialogWrapper dialog = activity.getDialog();
        // The refused text produced no hub code at all.
        assertEquals(0, codes().size());

        // a serial number the server does not know comes back as 3032 and the scanner stays open
        dialog.dismiss();
        // A second scanner is opened; sn=99999999 is not registered in the store.
        final ScanCodeActivity second = scanPicture("sn=99999999", null);
        until("3032", () -> codes().contains(3032));
        Object refusal = await(3032);
        assertNotNull(refusal);
        shadowOf(Looper.getMainLooper()).idle();
        // After the refusal is delivered, the second scanner is still not finishing.
        assertEquals(false, second.isFinishing());
    }
}
