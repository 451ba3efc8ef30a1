package com.garrevan.garrevan.view.adapter;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.garrevan.base.ProductCatalog;
import com.garrevan.base.util.FileUtil;
import com.ixritec.ralvitra.bean.export.Category;

import java.io.File;

/** Shows a category's icon from the catalogue's images folder; the layout's placeholder stays when there is none. */
class CategoryIcons {

    static void show(ImageView view, Category category) {
        // With no view, no category or no icon name, the row keeps whatever image it already
        // shows.
        if (view == null || category == null || category.getIcon() == null) {
            return;
        }
        // The icon file is looked up in products/<tid>/images of the current catalogue.
        Drawable icon = FileUtil.loadDrawable("products" + File.separator + ProductCatalog.getInstance().getTid()
                + File.separator + "images", category.getIcon());
        if (icon != null) {
            view.setImageDrawable(icon);
        }
    }
}
