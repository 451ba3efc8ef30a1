/*
 * Builds its rows from a copy of the user's devices taken once in the constructor. Each row's tick
 * is kept in a static list with the same positions, so that list always holds the ticks of
 * whichever adapter was made last. getView only reads the list. setItemChecked changes it but does
 * not redraw; a row shows its new tick only when getView runs again.
 */
package com.garrevan.garrevan.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garrevan.base.domain.Device;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.service.DeviceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Rows of SelectDeviceActivity: every device of the user with a tick box. The ticks are kept by
 * device position in checkedItems, in DeviceManager's order, where SelectDeviceActivity reads them.
 */
public class DeviceListAdapter extends BaseAdapter {

    /**
     * Replaced, not cleared, by each constructor; anyone still holding the old list keeps the old
     * ticks.
     */
    public static List<Boolean> checkedItems = new ArrayList<>();

    private final LayoutInflater inflater;
    private final List<Device> devices;

    public DeviceListAdapter(Context context, Set<String> checkedDids) {
        inflater = LayoutInflater.from(context);
        devices = DeviceManager.getInstance().snapshotDevices();
        checkedItems = new ArrayList<>();
        for (Device device : devices) {
            // Example: devices A, B and C with checkedDids {C} give [false, false, true]; a null
            // set leaves every box unticked.
            checkedItems.add(checkedDids != null && checkedDids.contains(device.getDid()));
        }
    }

    public void setItemChecked(int position, boolean checked) {
        // A position outside the device list throws IndexOutOfBoundsException.
        checkedItems.set(position, checked);
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Recycled rows keep their holder in the tag, so the name and the tick are set again for
        // every position.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_select_device, parent, false);
            holder = new ViewHolder();
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.chk_device);
            holder.nameText = (TextView) convertView.findViewById(R.id.txt_device_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.nameText.setText(devices.get(position).getName());
        holder.checkBox.setChecked(checkedItems.get(position));
        return convertView;
    }

    public static class ViewHolder {
        public CheckBox checkBox;
        TextView nameText;
    }
}
