/*
 * Tests ViewRenderer against panel.xml files written into a temporary resource folder, one
 * subfolder per device type. Each device is registered with DeviceTypeManager, whose status for
 * the type shows whether a panel file was found. The rendered DeviceView is fed JSON status
 * messages through DeviceMessageManager, and the main looper is drained before label and switch
 * texts are checked. DeviceTypeManager and DeviceManager are shared singletons, so clear() empties
 * both after each test.
 */
package com.garrevan.view.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import com.garrevan.base.domain.Device;
import com.garrevan.base.util.ActivityHolder;
import com.garrevan.garrevan.service.DeviceManager;
import com.garrevan.view.domain.DeviceType;
import com.garrevan.view.domain.DeviceView;
import com.garrevan.view.manager.DeviceTypeManager;
import com.ixritec.ralvitra.manager.DeviceMessageManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * The view engine on panel files of its own: registering a device type, building the widgets from
 * the file, following the device's status until the panel closes, and a malformed file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ViewRendererTest {

    /**
     * Builds a device with id D1 of the given type, with its resources under resPath, and
     * registers it with DeviceTypeManager. Both calls in the test use the same id, so the two
     * devices differ only by type.
     */
    private Device device(File resPath, String type) {
        Device device = new Device();
        device.setDid("D1");
        device.setDeviceType(type);
        device.setResPath(resPath.getPath());
        DeviceTypeManager.getInstance().addDevice(device);
        return device;
    }

    /**
     * Writes the panel text to resPath/type/panel.xml, creating the type folder first. A second
     * call for the same type overwrites the file, which the malformed-file step at the end relies
     * on.
     */
    private static void write(File resPath, String type, String panel) throws IOException {
        File dir = new File(resPath, type);
        dir.mkdirs();
        try (FileWriter w = new FileWriter(new File(dir, "panel.xml"))) {
            w.write(panel);
        }
    }

    @After
    public void clear() {
        DeviceTypeManager.getInstance().clear();
        DeviceManager.getInstance().setDevices(new ArrayList<Device>());
    }

    @Test
    public void buildsThePanelAndFollowsTheDeviceUntilClosed() throws Exception {
        File res = Files.createTempDirectory("res").toFile();
        write(res, "t1", "<panel bkImg=\"#101010,#202020\" scroll=\"true\">"
                + "<label id=\"v\" attr=\"7\" map=\"1:Hot\" format=\"T %s\"/>"
                + "<switch id=\"s\" attr=\"8\" on=\"on\" off=\"off\" text=\"Fan\"/></panel>");
        Device device = device(res, "t1");
        assertEquals(DeviceType.Status.Normal, DeviceTypeManager.getInstance().findDeviceType("t1").getStatus());
        assertEquals("t1", device.getFolder());
        assertFalse(device.isLocalHtml());
        // Type t2 is never written, so its status reads None and createDeviceView returns null for
        // it, while t1, which has a file, reads Normal.
        Device noPanel = device(res, "t2");
        assertEquals(DeviceType.Status.None, DeviceTypeManager.getInstance().findDeviceType("t2").getStatus());
        assertNull(ViewRenderer.createDeviceView(noPanel));

        // the device as the app holds it, where the client's status messages are kept
        ArrayList<Device> devices = new ArrayList<>();
        devices.add(device);
        // The device is put in DeviceManager's list before the view is built and before any status
        // message is sent.
        DeviceManager.getInstance().setDevices(devices);
        Activity activity = Robolectric.setupActivity(Activity.class);
        ActivityHolder.currentActivity = activity;
        DeviceView view = ViewRenderer.createDeviceView(device);
        assertTrue(ViewRenderer.isScrollable());
        view.showMain();
        TextView label = (TextView) view.getMainView().findViewWithTag("v");
        TextView fan = (TextView) view.getMainView().findViewWithTag("s");
        // Before any status arrives, the label's format "T %s" is filled with "--", and the view
        // reports that it still needs a query.
        assertEquals("T --", label.getText().toString());
        assertTrue(view.needRequery());

        // Worked case: attr 7 carries 1, which map "1:Hot" turns into "Hot" and format "T %s"
        // turns into "T Hot". Attr 8 carries "on", the switch's on value, so the switch reads
        // "Fan: On". The checks follow a drain of the main looper, where the update is applied.
        DeviceMessageManager.getInstance().onStatus("{\"from\":\"D1\",\"as\":{\"7\":1,\"8\":\"on\"}}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("T Hot", label.getText().toString());
        assertEquals("Fan: On", fan.getText().toString());
        assertFalse(view.needRequery());
        // A message from D2 must leave D1's label unchanged.
        DeviceMessageManager.getInstance().onStatus("{\"from\":\"D2\",\"as\":{\"7\":2}}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("T Hot", label.getText().toString());

        // After close, a new value 2 for D1 no longer reaches the label, so it keeps "T Hot".
        view.trigger("close", null);
        DeviceMessageManager.getInstance().onStatus("{\"from\":\"D1\",\"as\":{\"7\":2}}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("T Hot", label.getText().toString());

        // Overwriting t1 with an unclosed label tag makes the next build throw
        // XmlPullParserException instead of returning a view.
        write(res, "t1", "<panel><label></panel>");
        try {
            ViewRenderer.createDeviceView(device);
            fail("a malformed panel file is refused");
        } catch (XmlPullParserException expected) {
        }
    }
}
