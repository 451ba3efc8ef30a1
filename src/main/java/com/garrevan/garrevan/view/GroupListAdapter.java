package com.garrevan.garrevan.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrevan.base.domain.DeviceGroup;
import com.garrevan.baseapp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The group list of the main screen's drawer. Row 0 is "all devices" (group id 0), the groups
 * follow; the selected group's row is highlighted.
 */
public class GroupListAdapter extends BaseAdapter {
    private final Context context;
    private List<DeviceGroup> groups = new ArrayList<DeviceGroup>();
    private int selectedGroupId = 0;

    public GroupListAdapter(Context context, List<DeviceGroup> groups) {
        this.context = context;
        setGroups(groups);
    }

    /** The main screen hands over its Home tab; the rows do not need it. */
    public void setHomeFragment(BaseHomeFragment homeFragment) {
    }

    public void setGroups(List<DeviceGroup> groups) {
        // A copy, so later changes to the caller's list reach the rows only through another
        // setGroups.
        this.groups = groups == null ? new ArrayList<DeviceGroup>() : new ArrayList<DeviceGroup>(groups);
        notifyDataSetChanged();
    }

    public int getSelectedGroupId() {
        return selectedGroupId;
    }

    public void setSelectedGroupId(int selectedGroupId) {
        this.selectedGroupId = selectedGroupId;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // One more than the groups, for the all-devices row at 0.
        return groups.size() + 1;
    }

    /** The group of a row; null for row 0, all devices. */
    @Override
    public DeviceGroup getItem(int position) {
        // Rows from 1 on map to groups[position - 1].
        return position == 0 ? null : groups.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        // Row 0 uses id 0, the id selectedGroupId holds for all devices.
        return position == 0 ? 0 : groups.get(position - 1).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are the TextViews made below, which the cast relies on.
        TextView row = (TextView) convertView;
        if (row == null) {
            row = new TextView(context);
            // 16 dp in pixels, e.g. 32 px at density 2.
            int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
            row.setPadding(pad, pad, pad, pad);
            row.setTextSize(16);
        }
        DeviceGroup group = getItem(position);
        row.setText(group == null ? context.getString(R.string.title_yuulink) : group.getName());
        boolean selected = (group == null ? 0 : group.getId()) == selectedGroupId;
        row.setTextColor(context.getResources().getColor(selected ? R.color.theme_color_blue : R.color.c5));
        return row;
    }
}
