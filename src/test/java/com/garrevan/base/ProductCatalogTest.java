/*
 * Checks ProductCatalog and the product download against the server that ApiTestSupport sets up.
 * Selecting a product whose zip is absent downloads the zip and builds the category tree, while an
 * id the server lacks reports a failure.
 */
package com.garrevan.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.garrevan.base.define.Constant;
import com.garrevan.garrevan.adapter.ApiTestSupport;
import com.garrevan.garrevan.adapter.DeviceBindApi;
import com.ixritec.ralvitra.bean.export.Category;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import standin.ApiServerCatalog;

@RunWith(RobolectricTestRunner.class)
public class ProductCatalogTest extends ApiTestSupport {

    @Test
    public void selectingAProductWithoutItsZipDownloadsAndLoadsTheCatalogue() {
        ProductCatalog catalog = ProductCatalog.getInstance();
        catalog.selectProduct(ApiServerCatalog.TID, true);
        // await(2017) and then await(2099) must both return before the zip file and the parsed
        // tree are checked.
        await(2017);
        await(2099);
        assertTrue(new File(Constant.cloudWindowDir, ApiServerCatalog.TID + ".zip").isFile());

        // One top category, "Heaters", with two children, which are also the two leaves. The first
        // leaf is the heater model.
        List<Category> top = catalog.getPublishedCategories().getChildren();
        assertEquals(1, top.size());
        assertEquals("Heaters", top.get(0).getName());
        assertEquals(2, top.get(0).getChildren().size());
        List<Category> leaves = catalog.getLeafCategories();
        assertEquals(2, leaves.size());
        assertEquals(ApiServerCatalog.HEATER_MODEL, leaves.get(0).getModelId());
        assertEquals("300SCT007P01", catalog.getNameByCode(ApiServerCatalog.HEATER_MODEL));
        assertNotNull(catalog.getIconBitmap(ApiServerCatalog.BLE_HEATER_MODEL, false));
    }

    @Test
    public void aCatalogueTheServerDoesNotHaveFails() {
        DeviceBindApi.downloadProducts("othertid");
        // For an id the server does not have, code 2018 carries a String rather than catalogue
        // data.
        assertTrue(await(2018) instanceof String);
    }
}
