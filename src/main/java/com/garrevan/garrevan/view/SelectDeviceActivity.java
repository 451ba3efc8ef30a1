/*
 * Lets the user tick devices for a group and sends the ticked set as the group's new member list.
 * processLogic reads the isAddGroup and groupId extras, seeds DeviceListAdapter with the group's
 * current device ids and sets up the title bar's confirm button. Row taps toggle that row's
 * checkbox and record it in the adapter; the confirm button maps ticked positions to device ids
 * through DeviceManager's snapshot and calls DeviceBindApi.updateGroup. The reply arrives as
 * message 2043 or 2044, and both close the dialog and finish.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrevan.base.domain.Device;
import com.garrevan.base.domain.DeviceGroup;
import com.garrevan.base.data.GroupManager;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.ToastUtil;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.DeviceBindApi;
import com.garrevan.garrevan.service.DeviceManager;
import com.ixritec.ralvitra.bean.export.Group;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SelectDeviceActivity extends BaseActivity implements
        View.OnClickListener {
    protected int groupId;
    protected ListView deviceListView;
    protected TextView confirmButton;
    protected ImageButton dividerImage;
    protected DeviceListAdapter deviceAdapter;
    protected boolean isAddGroup;

    /**
     * Success and failure are handled alike: the dialog closes and the screen finishes with no
     * message.
     */
    protected void handleGroupResult(Message msg, boolean success) {
        if (success) {
            closeDialog();
            finish();
        } else {
            closeDialog();
            finish();
        }
    }

    @Override
    protected void findViewById() {
        super.findViewById();
        deviceListView = (ListView) this.findViewById(R.id.device_list);
        confirmButton = (TextView) this.findViewById(R.id.btn_fun_text);
        dividerImage = (ImageButton) this.findViewById(R.id.btn_fun2);
    }

    @Override
    public void handleMsg(Message msg) {
        switch (msg.what) {
        case 2043:
            handleGroupResult(msg, true);
            break;
        case 2044:
            handleGroupResult(msg, false);
            break;
        default:
            handleCommonMsg(msg);
            break;
        }
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.select_devices_layout);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_fun_text) {
            if (!NetworkUtil.isNetworkAvailable(this)) {
                ToastUtil.showToast(R.string.tip_network_unavailable);
                return;
            }
            List<String> filterList = new ArrayList<String>();
            // 过滤出打上勾的设备
            for (int i = 0; i < DeviceListAdapter.checkedItems.size(); i++) {
                if (DeviceListAdapter.checkedItems.get(i)) {
                    Device device = DeviceManager.getInstance()
                            .snapshotDevices().get(i);
                    filterList.add(device.getDid());
                }
            }
            // The dialog stays up until the 2043 or 2044 reply reaches handleGroupResult.
            showDialog(getString(R.string.operating),
                     15, false);
            Group group = new Group();
            group.setId(groupId);
            group.setDids(filterList);

            // The whole ticked list is sent, not only the changes; with nothing ticked an empty
            // list is sent.
            DeviceBindApi.updateGroup(group);
        }
    }

    @Override
    protected void processLogic() throws Exception {
        Intent intent = getIntent();
        // Without an intent, groupId stays 0 and the title is left unchanged.
        if (intent != null) {
            isAddGroup = intent.getBooleanExtra("isAddGroup", false);
            if (isAddGroup)
                titleView.setText(getString(R.string.select_devices));
            else
                titleView.setText(getString(R.string.edit_group));
            // Group id 0 when the extra is missing; getGroup may then give null and no device
            // starts ticked.
            groupId = intent.getIntExtra("groupId", 0);
        }
        HashSet<String> inGroupDevices = null;
        DeviceGroup domainGroup = GroupManager.getInstance().getGroup(groupId);
        if (domainGroup != null) {
            inGroupDevices = domainGroup.getDeviceIds();
        }
        deviceAdapter = new DeviceListAdapter(this, inGroupDevices);
        deviceListView.setAdapter(deviceAdapter);
        confirmButton.setText(R.string.finish);
        confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                .getDimensionPixelSize(R.dimen.title_btn_text_size));
        confirmButton.setVisibility(View.VISIBLE);
        dividerImage.setVisibility(View.VISIBLE);
        // Places the divider image just left of the confirm text in the title bar.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dividerImage.getLayoutParams();
        params.addRule(RelativeLayout.LEFT_OF, R.id.btn_fun_text);
        dividerImage.setImageResource(R.drawable.divider_vertical);
        dividerImage.setPadding(0, 0, 0, 0);
    }

    @Override
    protected void setListener() {
        confirmButton.setOnClickListener(this);
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The row tag is the adapter's ViewHolder; toggling its checkbox and then telling
                // the adapter keeps the shown tick and checkedItems in step.
                DeviceListAdapter.ViewHolder holderView = (DeviceListAdapter.ViewHolder) view
                        .getTag();
                holderView.checkBox.toggle();
                deviceAdapter.setItemChecked(position,
                        holderView.checkBox.isChecked());

            }
        });

    }

}
