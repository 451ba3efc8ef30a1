/*
 * Checks the Me tab's version check against a local API server. The server's version record for
 * the app's channel is set to 6, which must end in the no_new_version toast. It is then set to 7,
 * which must bring up an update dialog whose accept button starts UpdateService with the package
 * URL. UpdateService is then run by hand on that intent, and the test waits until the main screen
 * starts a VIEW intent for the downloaded package. The app's cloud connection and the server are
 * stopped after the test, and the API property is cleared.
 */
package com.garrevan.zhinengnuanju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.garrevan.base.define.AppConfig;
import com.garrevan.base.define.ServerConfig;
import com.garrevan.garrevan.service.UpdateService;
import com.garrevan.zhinengnuanju.view.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.ApiServer;
import standin.ApiServerStore;

/** The Me tab against the stand-in API server: the app version check and the update it starts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedApp.class)
public class MeTabTest {
    private ApiServerStore store;
    private ApiServer api;

    @Before
    public void startServer() throws Exception {
        store = new ApiServerStore();
        api = new ApiServer(store);
        api.start();
        // The property is set before applyLocalOverrides() is called, so the app uses this server.
        System.setProperty("ralvitra.api", api.url());
        ServerConfig.applyLocalOverrides();
    }

    @After
    public void stopServer() throws Exception {
        HostedApp.shutDown();
        api.stop();
        System.clearProperty("ralvitra.api");
    }

    /**
     * Taps the Me indicator, then returns the view of the fragment the pager adapter holds at
     * ME_INDEX.
     */
    private static View meTab(MainActivity main) {
        main.findViewById(R.id.indicator_me).performClick();
        ViewPager pager = main.findViewById(R.id.id_viewpager);
        return ((Fragment) pager.getAdapter().instantiateItem(pager, MainActivity.ME_INDEX)).getView();
    }

    @Test
    public void versionCheckSaysNoNewVersionOrStartsTheUpdate() throws Exception {
        // the stand-in serves the package as a stored file
        String apk = store.saveAvatar("app", "heater-7.apk", new byte[4096]);
        String url = api.url() + "/files/avatar/" + apk;
        // With 6, the check is expected to end in the no_new_version toast. With 7 below, the
        // dialog text is app_update_found formatted with 7.
        store.setVersion(AppConfig.channelName, 6, 0, url);
        final MainActivity main = StartTest.startToMain();
        View me = meTab(main);
        final String none = main.getString(R.string.no_new_version);
        me.findViewById(R.id.me_version_layout).performClick();
        // The reply arrives on a network thread, so the test polls the latest toast instead of
        // reading it once.
        AppDriver.await("no new version", () -> none.equals(ShadowToast.getTextOfLatestToast()));

        // a newer version on the server: the app offers it and downloads it when asked
        store.setVersion(AppConfig.channelName, 7, 0, url);
        me.findViewById(R.id.me_version_layout).performClick();
        // The wait holds until the latest dialog is showing and one of its shown texts equals the
        // formatted offer.
        AppDriver.await("update offer", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(
                main.getString(R.string.app_update_found, 7)));
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(AppDriver.click(offer.getWindow().getDecorView(), main.getString(R.string.app_update_now)));
        Intent download;
        // Other services may be started before the download, so intents are taken from the queue
        // until one names UpdateService.
        do {
            download = shadowOf(AppDriver.app()).getNextStartedService();
        } while (!UpdateService.class.getName().equals(download.getComponent().getClassName()));
        assertEquals(url, download.getStringExtra(UpdateService.UPDATE_URL_EXTRA));

        // the downloaded package is handed to the installer by the main screen
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
        // shared storage mounted; as on a phone, the app's own folder on it lies under its root
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File own = main.getExternalFilesDir(null);
        // The directory three levels above the app's own external folder is set as the storage
        // root, so that folder lies beneath the root Environment reports.
        ShadowEnvironment.setExternalStorageDirectory(own.getParentFile().getParentFile().getParentFile().toPath());
        // The service is created and given the download intent with flags 0 and start id 1.
        Robolectric.buildService(UpdateService.class, download).create().startCommand(0, 1);
        // peekNextStartedActivity leaves the intent in the queue, so the type check below can
        // still take it.
        AppDriver.await("installer", () -> {
            Intent next = shadowOf(main).peekNextStartedActivity();
            return next != null && Intent.ACTION_VIEW.equals(next.getAction());
        });
        assertEquals("application/vnd.android.package-archive", shadowOf(main).getNextStartedActivity().getType());
        // kept in the app's own folder, which other apps cannot write
        assertTrue(new File(own, apk).isFile());
    }
}
