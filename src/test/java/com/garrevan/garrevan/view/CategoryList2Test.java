/*
 * Tests the add-device catalogue screen opened by action app_category_list2, using the product
 * catalogue from the API server and a BLE heater. open() checks that the action resolves to
 * CategoryListActivity2, builds it and drains the main looper. downloadCatalogue() fetches the
 * catalogue before the screen opens, while the other two tests let the screen download it itself.
 * clickItem and name read rows of a RecyclerView. The tests cover the category list, the search by
 * model name and the strip of nearby BLE heaters, checking the action and extras of each intent a
 * tap starts.
 */
package com.garrevan.garrevan.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.garrevan.base.ProductCatalog;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.ActionIntents;
import com.garrevan.garrevan.adapter.ApiTestSupport;
import com.ixritec.ralvitra.bean.export.Category;
import com.ralvitra.bleconfig.BleTestSupport;
import com.ralvitra.bleconfig.StandInHeater;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.ApiServerCatalog;

/** The add-device catalogue ("app_category_list2") against the stand-in API server and BLE heater. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CategoryList2Test extends ApiTestSupport {

    @Before
    public void phoneReady() throws Exception {
        // Prepares the application through BleTestSupport before any screen in this class is
        // built.
        BleTestSupport.phoneReady(RuntimeEnvironment.getApplication());
    }

    private CategoryListActivity2 open() {
        Intent intent = ActionIntents.createActionIntent("app_category_list2");
        // Checking the resolved class catches a manifest that no longer maps this action to
        // CategoryListActivity2, which buildActivity alone would miss since it is handed the
        // class.
        assertEquals(CategoryListActivity2.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name);
        CategoryListActivity2 activity = Robolectric.buildActivity(CategoryListActivity2.class, intent).setup().get();
        // setup() runs the lifecycle up to resume; idling then runs the work those callbacks
        // posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void downloadCatalogue() {
        ProductCatalog.getInstance().selectProduct(ApiServerCatalog.TID, true);
        // The catalogue is ready once await(2017) returns; clearing messages afterwards keeps that
        // message from satisfying a later await(2017).
        await(2017);
        messages.clear();
    }

    private static void clickItem(RecyclerView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // Children exist only after layout: if fewer than position + 1 are attached, the list is
        // measured and laid out at exactly 900 by 900 first. For example, position 0 in a list
        // with no children triggers layout, while a list already laid out is left as is.
        if (list.getChildCount() <= position) {
            list.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 900, 900);
        }
        // getChildAt counts attached children, which match adapter positions only while the list
        // is scrolled to its top.
        list.getChildAt(position).performClick();
    }

    private static String name(RecyclerView list, int position) {
        // Assumes a BaseQuickAdapter holding Category items; any other adapter or item type throws
        // ClassCastException.
        Object item = ((BaseQuickAdapter<?, ?>) list.getAdapter()).getItem(position);
        return ((Category) item).getName();
    }

    @Test
    public void aMissingCatalogueIsDownloadedAndItsCategoriesOpenTheirModels() {
        CategoryListActivity2 activity = open();
        // No product was selected first, so this waits for the download the screen starts itself;
        // the idle then lets the adapter update posted to the main looper run.
        await(2017);
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView categories = activity.findViewById(R.id.category_list_rv);
        assertEquals(1, categories.getAdapter().getItemCount());
        assertEquals("Heaters", name(categories, 0));

        clickItem(categories, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("app_category_list", next.getAction());
        String models = next.getStringExtra("data_json");
        // Passing models as the message shows the whole JSON when either model name is missing.
        assertTrue(models, models.contains("Wi-Fi heater") && models.contains("BLE heater"));
        assertEquals(4, next.getIntExtra("oper_type", 0));

        // getNextStartedActivity removes what it returns, so the category intent above is already
        // consumed and this reads the scan screen's intent.
        activity.findViewById(R.id.img_scan).performClick();
        assertEquals("app_scan_code", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void searchListsModelsWhoseNameHasTheText() throws Exception {
        downloadCatalogue();
        CategoryListActivity2 activity = open();
        EditText search = activity.findViewById(R.id.edit_search);
        RecyclerView results = activity.findViewById(R.id.rv_search);
        search.requestFocus();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_root_layout).getVisibility());

        // Sets the text again until results appear or 5 s pass, because the first filtering can
        // run before the search data is ready; each pass drains the main looper and sleeps 20 ms.
        long end = System.currentTimeMillis() + 5000;
        do {
            search.setText("BLE");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (results.getAdapter().getItemCount() == 0 && System.currentTimeMillis() < end);
        assertEquals(1, results.getAdapter().getItemCount());
        assertEquals("BLE heater", name(results, 0));

        // "heater" occurs in both model names and "Fridge" in neither, so the counts 2 and 0 show
        // matching by name text.
        search.setText("heater");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, results.getAdapter().getItemCount());
        search.setText("Fridge");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, results.getAdapter().getItemCount());

        // a model picked from the search opens its add guide
        search.setText("Wi-Fi");
        shadowOf(Looper.getMainLooper()).idle();
        // "Wi-Fi" matches only the Wi-Fi heater, so position 0 is that model.
        clickItem(results, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("app_add_guide", next.getAction());
        assertEquals(ApiServerCatalog.HEATER_MODEL, next.getStringExtra("deviceModel"));
        // Origin 1 here, as against origin 2 from the BLE strip in the next test.
        assertEquals(1, next.getIntExtra("deviceConfigFrom", 0));

        // back closes the search before it closes the screen
        activity.onBackPressed();
        // The first back press only hides search_root_layout; isFinishing staying false shows the
        // activity was not closed.
        assertEquals(View.GONE, activity.findViewById(R.id.search_root_layout).getVisibility());
        assertEquals(false, activity.isFinishing());
    }

    @Test
    public void aNearbyBleHeaterIsShownInTheStripAndOpensItsNetworkConfig() {
        // the catalogue the screen downloads itself serves the strip too
        CategoryListActivity2 activity = open();
        await(2017);
        shadowOf(Looper.getMainLooper()).idle();
        StandInHeater heater = new StandInHeater("MTLINK_yhsqgg", "C4:4F:33:00:00:01", "C4:4F:33:00:00:02",
                "did-ble-1", ApiServerCatalog.BLE_HEATER_MODEL, new byte[]{1, 2, 3, 4});
        // a device of no catalogue model is not listed
        new StandInHeater("MTLINK_other", "C4:4F:33:00:00:03", "C4:4F:33:00:00:04",
                "did-ble-2", "other", new byte[]{1}).powerOn();
        heater.powerOn();
        final RecyclerView strip = activity.findViewById(R.id.ble_devcie_recyclerview);
        // Waits up to 5 s for a first row; the exact count of 1 then shows that the heater of the
        // unknown model, powered on earlier, was not added.
        BleTestSupport.await("the heater in the strip", 5000, () -> strip.getAdapter().getItemCount() > 0);
        assertEquals(1, strip.getAdapter().getItemCount());

        clickItem(strip, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("app_config_set_wifi", next.getAction());
        // Resolving the intent checks that the manifest sends app_config_set_wifi to
        // ConfigSetWifiActivity, whose own test covers the form.
        assertEquals(ConfigSetWifiActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(next, 0).activityInfo.name);
        assertEquals(ApiServerCatalog.BLE_HEATER_MODEL, next.getStringExtra("deviceModel"));
        assertEquals(2, next.getIntExtra("deviceConfigFrom", 0));
        assertEquals(4, next.getIntExtra("oper_type", 0));
        assertEquals("700", next.getStringExtra("deviceAddType"));

        // a finished bind (3022) closes the screen
        com.garrevan.base.core.MessageHub.sendMsg(3022);
        // The idle lets any work posted because of message 3022 run before isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
