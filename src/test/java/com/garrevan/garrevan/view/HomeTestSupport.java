package com.garrevan.garrevan.view;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseViewHolder;
import com.garrevan.base.CloudWindowApp;
import com.garrevan.base.core.DialogWrapper;
import com.garrevan.base.define.ServerConfig;
import com.garrevan.base.domain.Device;
import com.garrevan.garrevan.adapter.ApiTestSupport;
import com.garrevan.garrevan.adapter.DeviceBindApi;
import com.garrevan.garrevan.view.adapter.HomeDeviceListAdapter;
import com.garrevan.zhinengnuanju.AppDriver;
import com.garrevan.zhinengnuanju.HostedApp;
import com.garrevan.zhinengnuanju.R;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.bean.export.User;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.ApiServerCatalog;
import standin.CloudServer;

/** The main screen opened on its Home tab, signed in as alice against the stand-in API server. */
@Config(application = HostedApp.class)
public abstract class HomeTestSupport extends ApiTestSupport {
    protected MainActivity main;
    protected HomeFragmentNew home;
    protected RecyclerView list;
    private CloudServer cloud;

    /**
     * Binds a heater to alice, as host or not, and sets its online state in the store.
     */
    protected void addDevice(String did, String name, boolean host, boolean online) {
        store.addDevice(did, ApiServerCatalog.HEATER_MODEL, "key-" + did, name, null);
        store.bind(alice.uid, did, host);
        store.setOnline(did, online);
    }

    /**
     * Agrees to the privacy terms as the splash screen asks, starts the screen "app_main" resolves
     * to and loads the account's devices into it.
     */
    protected void openHome() throws Exception {
        ((CloudWindowApp) app()).onPrivacyAgreed();
        // The class comes from resolving the action, so whichever MainActivity subclass the
        // manifest maps to app_main is started.
        Intent intent = new Intent("app_main");
        String name = app().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        main = Robolectric.buildActivity(Class.forName(name).asSubclass(MainActivity.class), intent).setup().get();
        home = (HomeFragmentNew) main.getHomeFragment();
        list = home.getView().findViewById(R.id.recycler_view);
        // The list is filled only by a device list request, so openHome always loads once.
        reload();
    }

    /**
     * Requests the device list again and runs the main looper so the adapter holds the answer
     * before a test reads it.
     */
    protected void reload() {
        DeviceBindApi.requestDeviceList();
        await(2003);
        idle();
    }

    /** Starts the stand-in cloud and logs the IoT client in to it as alice, as the login screen does. */
    protected void logInToCloud() throws Exception {
        // The property is set before applyLocalOverrides so that the client is pointed at this
        // cloud.
        cloud = new CloudServer(cloudStore);
        System.setProperty("ralvitra.cloud", cloud.getHost() + ":" + cloud.getLoginPort());
        ServerConfig.applyLocalOverrides();
        RalvitraSDK.login(new User("alice", "secret"));
        // the client logs in once CloudService is bound, on the main looper
        idle();
        await(1007);
    }

    @After
    public void closeHome() throws InterruptedException {
        HostedApp.shutDown();
        // cloud is set only when logInToCloud ran. The property is cleared so later tests do not
        // aim at the stopped server.
        if (cloud != null) {
            cloud.stop();
            System.clearProperty("ralvitra.cloud");
        }
    }

    protected static android.app.Application app() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected HomeDeviceListAdapter adapter() {
        return (HomeDeviceListAdapter) list.getAdapter();
    }

    /**
     * Names in the adapter's data order, which is the order the list shows.
     */
    protected List<String> shownNames() {
        List<String> names = new ArrayList<>();
        for (Device d : adapter().getData()) {
            names.add(d.getName());
        }
        return names;
    }

    /** The row of the listed device did, laid out as the list shows it. */
    protected View row(String did) {
        // Adapter positions are one past the data index (index 0 is position 1). The holder is
        // created and bound fresh, so no layout is needed.
        List<Device> data = adapter().getData();
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getDid().equals(did)) {
                BaseViewHolder holder = adapter().createViewHolder(list, adapter().getItemViewType(i + 1));
                adapter().bindViewHolder(holder, i + 1);
                return holder.itemView;
            }
        }
        // null when did is not listed; stateOf would then throw.
        return null;
    }

    protected String stateOf(String did) {
        return ((TextView) row(did).findViewById(R.id.txt_device_state)).getText().toString();
    }

    protected static DialogWrapper dialog() {
        return (DialogWrapper) ShadowDialog.getLatestDialog();
    }

    /** Clicks the dialog's button with this text. */
    protected static void press(DialogWrapper dialog, int textId) {
        // A missing button fails the test here instead of the click silently doing nothing.
        if (!AppDriver.click(dialog.getWindow().getDecorView(), app().getString(textId))) {
            throw new AssertionError("no button " + app().getString(textId));
        }
    }

    /** The list laid out as the screen shows it. */
    private void layOut() {
        // Exactly 480 by 4000 px, tall enough for every row these tests add. Without a layout,
        // findViewHolderForAdapterPosition finds no holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
    }

    /** Taps the row of the listed device did. */
    protected void tap(String did) {
        layOut();
        // The same offset applies: data index plus 1.
        list.findViewHolderForAdapterPosition(adapter().getData().indexOf(device(did)) + 1).itemView.performClick();
        idle();
    }

    private Device device(String did) {
        for (Device d : adapter().getData()) {
            if (d.getDid().equals(did)) {
                return d;
            }
        }
        return null;
    }

    /** Opens the device menu of did with its "more" button and picks the entry. */
    protected void menu(String did, int entry) {
        List<Device> data = adapter().getData();
        int pos = -1;
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getDid().equals(did)) {
                pos = i;
            }
        }
        layOut();
        // pos + 1 for the same offset. The menu is a dialog list, and entry is an item position in
        // it.
        list.findViewHolderForAdapterPosition(pos + 1).itemView.findViewById(R.id.img_more).performClick();
        idle();
        DialogWrapper menu = dialog();
        menu.getListView().performItemClick(null, entry, entry);
        idle();
    }
}
