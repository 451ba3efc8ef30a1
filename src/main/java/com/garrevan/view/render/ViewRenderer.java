package com.garrevan.view.render;

import android.content.Context;
import android.util.Xml;
import android.view.View;

import com.garrevan.base.domain.Device;
import com.garrevan.base.util.ActivityHolder;
import com.garrevan.view.control.ViewController;
import com.garrevan.view.domain.DeviceView;
import com.garrevan.view.manager.DeviceViewCache;
import com.garrevan.view.resource.ResourceChecker;
import com.garrevan.view.widget.BaseView;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds a device's panel from its type's panel file (panel.xml): each element is a widget
 * (BaseView), its attributes the widget's settings. The root element may say scroll="true".
 */
public class ViewRenderer {
    /** background of a panel screen before its panel is drawn */
    private static final int DECOR_COLOR = 0xFFFFF6E8;
    /**
     * Shared by all panels and overwritten by each build, so it tells only about the last panel
     * built.
     */
    private static boolean scrollable = false;

    public static void applyDecor(View decorView) {
        decorView.setBackgroundColor(DECOR_COLOR);
    }

    /**
     * Whether the last panel built asked to scroll.
     */
    public static boolean isScrollable() {
        return scrollable;
    }

    /**
     * Reads the device's panel file and builds its views in the panel screen in front. Returns
     * null when the device type has no panel file; a malformed file throws.
     */
    public static DeviceView createDeviceView(Device device) throws XmlPullParserException, IOException {
        InputStream in = ResourceChecker.open(device.getResPath(), device.getFolder(),
                device.getDeviceType(), ResourceChecker.PANEL_FILE);
        if (in == null) {
            return null;
        }
        BaseView root;
        try {
            // The stream is closed even when parsing throws.
            root = parse(in);
        } finally {
            in.close();
        }
        // A file without any element yields no root.
        if (root == null) {
            return null;
        }
        scrollable = "true".equals(root.getProperty("scroll"));

        // The panel screen in front is preferred. Without one, the views are built on
        // ActivityHolder's current activity.
        Context context = ViewController.currentActivity != null ? ViewController.currentActivity
                : ActivityHolder.currentActivity;
        DeviceView deviceView = new DeviceView(device, root);
        deviceView.build(context);
        // May be null when no panel screen is in front; setMainContainer then only stores null.
        deviceView.setMainContainer(ViewController.currentActivity);
        // Caching releases any earlier view of the same device.
        DeviceViewCache.put(device.getDid(), deviceView);
        return deviceView;
    }

    private static BaseView parse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        BaseView root = null;
        Deque<BaseView> open = new ArrayDeque<>();
        // A stack tracks nesting. Each start tag becomes a child of the innermost open element,
        // and its end tag closes it. <panel><row><label/></row></panel> gives panel > row > label,
        // since an empty element still reports both a start and an end tag.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                // Attributes are kept as plain strings under their names as written.
                Map<String, String> props = new HashMap<>();
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    props.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                }
                BaseView widget = new BaseView(parser.getName(), props);
                if (open.isEmpty()) {
                    root = widget;
                } else {
                    open.peek().addChild(widget);
                }
                open.push(widget);
            } else if (event == XmlPullParser.END_TAG) {
                open.pop();
            }
        }
        return root;
    }
}
