/*
 * Runs the app once from its launcher against local API, cloud and weather servers, and prints
 * each screen instead of asserting. The servers' addresses are passed to the app through system
 * properties and applied by ServerConfig.applyLocalOverrides(). If the first screen has a dialog,
 * its agree button is tapped. AppDriver.follow then moves screen by screen until MainActivity,
 * whose tabs are printed and whose window is saved as target/main-screen.png. The servers and the
 * app's cloud connection are stopped in finally, even if a step throws.
 */
package com.garrevan.zhinengnuanju;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.garrevan.base.core.RootActivity;
import com.garrevan.base.define.ServerConfig;
import com.garrevan.zhinengnuanju.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.ApiServer;
import standin.ApiServerStore;
import standin.CloudServer;
import standin.CloudStore;
import standin.WeatherServer;

/**
 * Starts the app as Android does, from its launcher, with the stand-in servers on this machine
 * (API, cloud login/data, weather),
 * agrees to the privacy terms and follows the screens to the main screen, printing what each shows.
 * Run: mvn -B test -Dtest=AppLaunch  (the name keeps it out of the normal test run).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLaunch {

    @Test
    public void run() throws Exception {
        ApiServerStore apiStore = new ApiServerStore();
        ApiServer api = new ApiServer(apiStore);
        api.start();
        // The cloud store is built on the same ApiServerStore, so both servers work from one
        // store.
        CloudServer cloud = new CloudServer(new CloudStore(apiStore));
        WeatherServer weather = new WeatherServer().start();
        System.setProperty("ralvitra.api", api.url());
        System.setProperty("ralvitra.cloud", cloud.getHost() + ":" + cloud.getLoginPort());
        System.setProperty("weather.url", weather.url());
        ServerConfig.applyLocalOverrides();
        try {
            Activity screen = AppDriver.launch();
            print(screen);
            // The dialog's texts are printed and its agree button is tapped only if the first
            // screen is a RootActivity with a dialog; any other first screen is followed as it is.
            if (screen instanceof RootActivity && ((RootActivity) screen).getDialog() != null) {
                Dialog d = ((RootActivity) screen).getDialog();
                System.out.println("  dialog: " + AppDriver.texts(d.getWindow().getDecorView()));
                System.out.println("  -> tap " + screen.getString(R.string.read_and_agree));
                AppDriver.click(d.getWindow().getDecorView(), screen.getString(R.string.read_and_agree));
            }
            // 2100 ms of looper time, the same wait StartTest uses after agreeing, lets the first
            // screen move on before its next intent is read.
            AppDriver.idleFor(2100);
            // follow returns null when the current screen started nothing, which ends the loop;
            // reaching MainActivity ends it by break.
            while ((screen = AppDriver.follow(screen)) != null) {
                print(screen);
                if (screen instanceof MainActivity) {
                    printTabs((MainActivity) screen);
                    savePng(screen, new File("target/main-screen.png"));
                    break;
                }
            }
        } finally {
            HostedApp.shutDown();
            cloud.stop();
            api.stop();
            weather.stop();
        }
    }

    /** Draws the screen into a PNG (Robolectric's native graphics draw real pixels). */
    private static void savePng(Activity a, File file) throws Exception {
        View root = a.getWindow().getDecorView();
        DisplayMetrics dm = a.getResources().getDisplayMetrics();
        // The decor view is measured and laid out at exactly the display size before drawing, so
        // the view and the bitmap share one size.
        root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, dm.widthPixels, dm.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // mkdirs creates the target folder if it is missing; a failed write throws out of the
        // test.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  picture: " + file.getAbsolutePath());
    }

    private static void print(Activity a) {
        System.out.println("screen: " + a.getClass().getName());
        // On screens without a title view, findViewById returns null and the title line is
        // skipped.
        TextView title = a.findViewById(R.id.title);
        if (title != null) {
            System.out.println("  title: " + title.getText());
        }
        // MainActivity's texts are left out here because printTabs prints them tab by tab.
        if (!(a instanceof MainActivity)) {
            System.out.println("  texts: " + AppDriver.texts(a.getWindow().getDecorView()));
        }
    }

    private static void printTabs(MainActivity main) {
        // The indicator ids are in page order, so ids[i] is the tab for pager page i. The loop
        // relies on the adapter having at most these four pages.
        int[] ids = {R.id.indicator_home, R.id.indicator_mall, R.id.indicator_find, R.id.indicator_me};
        StringBuilder tabs = new StringBuilder();
        for (int id : ids) {
            tabs.append(" [").append(((TextView) main.findViewById(id)).getText()).append("]");
        }
        System.out.println("  tabs:" + tabs);
        ViewPager pager = main.findViewById(R.id.id_viewpager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            main.findViewById(ids[i]).performClick();
            AppDriver.idle();
            // Each tab is tapped before its fragment is read so that the page is built. A page
            // whose view is still null is printed as "-".
            Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, i);
            View v = page.getView();
            System.out.println("  tab " + i + " (" + page.getClass().getSimpleName() + "): "
                    + (v == null ? "-" : AppDriver.texts(v)));
        }
        // The run ends back on the first tab.
        main.findViewById(ids[0]).performClick();
    }
}
