package com.garrevan.garrevan.view.adapter;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.garrevan.base.domain.Device;
import com.garrevan.baseapp.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Home device list: one row per device with its name, its state (online, offline, upgrading,
 * fault) and the "more" button that opens the device menu.
 */
public class HomeDeviceListAdapter extends BaseQuickAdapter<Device, BaseViewHolder> {

    // Row states as HomeFragmentNew passes them; online and fault set the row's mark, the others only redraw the row.
    public static final int STATE_RENAMED = 1;
    /**
     * STATE_ONLINE clears the fault mark, STATE_FAULT sets it; the rest only redraw the row.
     */
    public static final int STATE_ONLINE = 2;
    public static final int STATE_UPGRADING = 3;
    public static final int STATE_FAULT = 4;
    public static final int STATE_REFRESHED = 5;

    /** Devices that reported a fault since their last online/offline change. */
    private final Map<String, Integer> marks = new HashMap<>();

    public HomeDeviceListAdapter(List<Device> data) {
        super(R.layout.item_home_device, data);
        // Taps on the "more" button come to the child click listener, not the row click listener.
        addChildClickViewIds(R.id.img_more);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, Device device) {
        // A device with no name is shown by its did.
        holder.setText(R.id.txt_device_name, device.getName() == null ? device.getDeviceId() : device.getName());
        int stateText;
        int color;
        // Order of precedence: upgrading, then fault mark, then online, then offline. A faulted
        // device that is upgrading shows upgrading.
        if (device.isUpgrading()) {
            stateText = R.string.home_upgrading;
            color = R.color.theme_color_blue;
        } else if (marks.containsKey(device.getDeviceId())) {
            stateText = R.string.home_fault;
            color = R.color.home_banner_error;
        } else if (device.isOnline()) {
            stateText = R.string.home_online;
            color = R.color.home_online;
        } else {
            stateText = R.string.home_offline;
            color = R.color.home_offline;
        }
        holder.setText(R.id.txt_device_state, stateText);
        holder.setTextColor(R.id.txt_device_state, holder.itemView.getResources().getColor(color));
        // The device image follows isOnline() alone, even when the text says fault or upgrading.
        holder.setImageResource(R.id.img_device, device.isOnline()
                ? R.drawable.home_ic_device_online : R.drawable.home_ic_device_offline);
    }

    /** Redraws the row of device {@code did} after its state changed. */
    public void updateItemStatus(String did, Integer state) {
        if (did == null) {
            return;
        }
        // Only the key counts; the stored value is never read.
        if (state != null && state == STATE_FAULT) {
            marks.put(did, state);
        } else if (state != null && state == STATE_ONLINE) {
            // A fault mark lasts until the device comes online again.
            marks.remove(did);
        }
        notifyRow(did);
    }

    /**
     * Redraws the row of {@code did} and, if given, the row of {@code pendingDid} (the device whose
     * tap started a resource download).
     */
    public void updateItem(String did, Integer state, String pendingDid) {
        updateItemStatus(did, state);
        // Skipped when it is the same device, so that row is not redrawn twice.
        if (pendingDid != null && !pendingDid.equals(did)) {
            notifyRow(pendingDid);
        }
    }

    private void notifyRow(String did) {
        List<Device> data = getData();
        for (int i = 0; i < data.size(); i++) {
            if (did.equals(data.get(i).getDeviceId())) {
                // Adapter positions count the header views: with one header, data index 2 is
                // position 3. Every row with this did is redrawn.
                notifyItemChanged(i + getHeaderLayoutCount());
            }
        }
    }
}
