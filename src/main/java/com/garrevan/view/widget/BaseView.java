package com.garrevan.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrevan.base.core.MessageHub;
import com.garrevan.base.domain.Device;
import com.garrevan.view.domain.DeviceView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One widget of a device panel, read from an element of the panel file:
 * <ul>
 * <li>panel, row: a vertical or horizontal group of widgets; bkImg="#RRGGBB" is its background
 * (of a comma list, the first colour);</li>
 * <li>label: a text; field="name" shows the device's name, attr="101" the attribute's value,
 * written through map="0:Off,1:On" and format="Power: %s";</li>
 * <li>switch: attr, on, off: shows the attribute as on or off, a tap sends the other value;</li>
 * <li>button: code="2035" sends that code to the panel screen (its menu); attr with step (and min,
 * max) sends the value moved by step, attr with value sends that value.</li>
 * </ul>
 * id="..." becomes the Android view's tag; text and size set the shown text.
 */
public class BaseView {
    private static final int COLOR_ON = 0xFF2EAD4B;
    private static final int COLOR_OFF = 0xFF9E9E9E;
    private static final int COLOR_BUTTON = 0xFF2E8BE6;

    private final String kind;
    /**
     * The element's attributes exactly as read, all as strings.
     */
    private final Map<String, String> props;
    private final List<BaseView> children = new ArrayList<>();
    private DeviceView owner;
    private View view;

    public BaseView(String kind, Map<String, String> props) {
        this.kind = kind;
        this.props = props;
    }

    public String getProperty(String name) {
        return props.get(name);
    }

    public String getBkImg() {
        return props.get("bkImg");
    }

    public List<BaseView> getChildren() {
        return children;
    }

    public void addChild(BaseView child) {
        children.add(child);
    }

    /**
     * Builds the Android view of this widget and its children.
     */
    public View createView(Context context, DeviceView owner) {
        // Kept for onTap and the "init" event, which both need the device.
        this.owner = owner;
        // Sizes are in dp scaled by density. At density 2, padding is 32 px and margins are 16 px.
        float density = context.getResources().getDisplayMetrics().density;
        if ("panel".equals(kind) || "row".equals(kind)) {
            LinearLayout group = new LinearLayout(context);
            boolean row = "row".equals(kind);
            group.setOrientation(row ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            int padding = (int) (16 * density);
            // A row has no top or bottom padding, so rows nested in a panel add no extra height.
            group.setPadding(padding, row ? 0 : padding, padding, row ? 0 : padding);
            String bkImg = getBkImg();
            if (bkImg != null && bkImg.startsWith("#")) {
                // Only a value starting with '#' is a colour. "#FFF6E8,#FFFFFF" uses #FFF6E8.
                group.setBackgroundColor(Color.parseColor(bkImg.split(",")[0]));
            }
            for (BaseView child : children) {
                View childView = child.createView(context, owner);
                // In a row every child gets an equal share of the width (width 0, weight 1). In a
                // panel each child takes the full width.
                LinearLayout.LayoutParams params = row
                        ? new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)
                        : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // Each child gets an 8 dp top margin; row children also get 8 dp on the right.
                params.setMargins(0, (int) (8 * density), row ? (int) (8 * density) : 0, 0);
                group.addView(childView, params);
            }
            view = group;
        } else if ("switch".equals(kind) || "button".equals(kind)) {
            Button button = new Button(context);
            button.setTextColor(Color.WHITE);
            button.setBackgroundColor(COLOR_BUTTON);
            button.setText(props.get("text"));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTap();
                }
            });
            view = button;
        } else {
            TextView text = new TextView(context);
            text.setGravity(Gravity.CENTER);
            text.setTextColor(0xFF333333);
            // The size is in sp, 16 when not given.
            text.setTextSize(props.containsKey("size") ? Float.parseFloat(props.get("size")) : 16);
            text.setText(props.get("text"));
            view = text;
        }
        // The tag is null when the element has no id.
        view.setTag(props.get("id"));
        return view;
    }

    /**
     * A panel event: "init" shows the device's state in the widget and its children.
     */
    public void fireEvent(String event, String arg) {
        // Only "init" acts here. Other events, such as "close", have no effect on a widget.
        if ("init".equals(event) && owner != null) {
            update(owner.getDevice());
        }
    }

    /**
     * Shows the device's name and attribute values in this widget and its children.
     */
    public void update(Device device) {
        // Children come first, before the null checks, so a widget without a view or device still
        // passes the update down.
        for (BaseView child : children) {
            child.update(device);
        }
        if (view == null || device == null) {
            return;
        }
        String attr = props.get("attr");
        // Null when the device has not reported the attribute.
        String value = valueOf(device, attr);
        if ("label".equals(kind)) {
            String text = "name".equals(props.get("field")) ? device.getName() : null;
            if (attr != null) {
                // attr wins over field, and an unreported value shows "--". With map "0:Off,1:On"
                // and value "1", the text is "On". With format "Power: %s" it becomes "Power: On".
                text = value == null ? "--" : mapped(value);
            }
            if (text != null) {
                String format = props.get("format");
                ((TextView) view).setText(format != null ? String.format(format, text) : text);
            }
        } else if ("switch".equals(kind)) {
            // On only when the value equals the on string exactly. Anything else, including no
            // value, shows Off in grey.
            boolean on = value != null && value.equals(props.get("on"));
            String label = props.containsKey("text") ? props.get("text") + ": " : "";
            ((Button) view).setText(label + (on ? "On" : "Off"));
            view.setBackgroundColor(on ? COLOR_ON : COLOR_OFF);
        }
    }

    /**
     * True when an attribute this widget or a child shows has no value yet.
     */
    public boolean missesValue(JSONObject attrs) {
        String attr = props.get("attr");
        // Only labels and switches count; a button's attr never makes the panel re-query.
        if (attr != null && ("label".equals(kind) || "switch".equals(kind))
                && (attrs == null || !attrs.has(attr))) {
            return true;
        }
        for (BaseView child : children) {
            if (child.missesValue(attrs)) {
                return true;
            }
        }
        return false;
    }

    private void onTap() {
        Device device = owner.getDevice();
        String code = props.get("code");
        if (code != null) {
            // code wins over attr: the panel screen gets that code with the device id, and nothing
            // is sent to the device.
            MessageHub.sendMsg(Integer.parseInt(code), device.getDid());
            return;
        }
        String attr = props.get("attr");
        if (attr == null) {
            return;
        }
        String value = valueOf(device, attr);
        String next;
        if ("switch".equals(kind)) {
            // Anything but the on value, including no value yet, sends on.
            next = props.get("on").equals(value) ? props.get("off") : props.get("on");
        } else if (props.containsKey("step")) {
            // Fractions are cut off and no value starts from 0. With value "21.7", step "-1" and
            // min "16", the result is 20. With value "16" it stays 16.
            int current = value == null ? 0 : (int) Double.parseDouble(value);
            int moved = current + Integer.parseInt(props.get("step"));
            // min is applied before max, so max wins when min exceeds it.
            if (props.containsKey("min")) {
                moved = Math.max(moved, Integer.parseInt(props.get("min")));
            }
            if (props.containsKey("max")) {
                moved = Math.min(moved, Integer.parseInt(props.get("max")));
            }
            next = String.valueOf(moved);
        } else {
            // With neither step nor value, next is null and nothing is sent.
            next = props.get("value");
        }
        if (next != null) {
            owner.send(attr, next);
        }
    }

    private String mapped(String value) {
        String map = props.get("map");
        if (map != null) {
            for (String entry : map.split(",")) {
                // Split at the first colon only, so "2:Mode: Auto" maps "2" to "Mode: Auto". A
                // value not in the map is shown as it is.
                String[] pair = entry.split(":", 2);
                if (pair.length == 2 && pair[0].equals(value)) {
                    return pair[1];
                }
            }
        }
        return value;
    }

    private static String valueOf(Device device, String attr) {
        JSONObject attrs = device.getAttrs();
        if (attr == null || attrs == null || !attrs.has(attr)) {
            return null;
        }
        // optString gives a number's text, e.g. 1 as "1", so values compare against map keys and
        // on/off strings.
        return attrs.optString(attr);
    }
}
