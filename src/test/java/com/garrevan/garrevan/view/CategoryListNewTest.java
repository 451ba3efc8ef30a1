/*
 * Starts CategoryListActivityNew by its class, lets it download the catalogue, and checks the
 * vertical tabs, the sectioned model grid and the search. The grid's adapter holds CategorySection
 * rows, a header for each category followed by its models. The one category with two models
 * therefore gives three items: the header at 0 and the models at 1 and 2. Tapping position 1 must
 * open the add guide for sct007p01, and typing "BLE" in the search box must then find one model.
 */
package com.garrevan.garrevan.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.garrevan.baseapp.R;
import com.garrevan.bean.CategorySection;
import com.garrevan.garrevan.adapter.ApiTestSupport;
import com.garrevan.garrevan.view.adapter.CategoryRightListAdapter;
import com.ixritec.ralvitra.bean.export.Category;
import com.ralvitra.bleconfig.BleTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import q.rorbin.verticaltablayout.VerticalTabLayout;

/** CategoryListActivityNew, the tab-and-grid catalogue nothing starts, works when started. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CategoryListNewTest extends ApiTestSupport {

    @Test
    public void aDownloadedCatalogueFillsTheTabsAndTheModelGrid() throws Exception {
        BleTestSupport.phoneReady(RuntimeEnvironment.getApplication());
        CategoryListActivityNew activity = Robolectric.buildActivity(CategoryListActivityNew.class,
                new Intent(RuntimeEnvironment.getApplication(), CategoryListActivityNew.class)).setup().get();
        // The first idle runs what setup posted so the download begins, await(2017) waits for it,
        // and the second idle applies the result to the views.
        shadowOf(Looper.getMainLooper()).idle();
        await(2017);
        shadowOf(Looper.getMainLooper()).idle();

        VerticalTabLayout tabs = activity.findViewById(R.id.left_category_tablayout);
        // One tab per category, so the single Heaters category gives one tab.
        assertEquals(1, tabs.getTabCount());
        RecyclerView grid = activity.findViewById(R.id.detail_rv);
        CategoryRightListAdapter adapter = (CategoryRightListAdapter) grid.getAdapter();
        assertEquals(3, adapter.getItemCount());
        CategorySection header = adapter.getItem(0);
        assertEquals(true, header.isHeader());
        assertEquals("Heaters", ((Category) header.getObject()).getName());
        assertEquals("BLE heater", ((Category) adapter.getItem(2).getObject()).getName());

        // Without a measure and layout at 600 by 900, the grid has no view holders and
        // findViewHolderForAdapterPosition(1) would return null.
        grid.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 600, 900);
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("app_add_guide", next.getAction());
        // Position 1 is the first model under the header, sct007p01, ahead of the BLE heater at 2.
        assertEquals("sct007p01", next.getStringExtra("deviceModel"));

        // the downloaded catalogue's models are searched too
        android.widget.EditText search = activity.findViewById(R.id.edit_search);
        search.setText("BLE");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.rv_search)).getAdapter().getItemCount());
    }
}
