/*
 * Binds each matching Category to one row, setting its name and loading its icon through
 * CategoryIcons.
 */
package com.garrevan.garrevan.view.adapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.garrevan.baseapp.R;
import com.ixritec.ralvitra.bean.export.Category;

import java.util.List;

/** Models whose name matches the search, one row each. */
public class CategorySearchResultAdapter extends BaseQuickAdapter<Category, BaseViewHolder> {

    public CategorySearchResultAdapter(@Nullable List<Category> data) {
        super(R.layout.item_category_search_result, data);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, Category item) {
        // The icon view may be absent from the layout, because CategoryIcons.show skips a null
        // view.
        holder.setText(R.id.tv_category_name, item.getName());
        CategoryIcons.show(holder.getViewOrNull(R.id.img_category_icon), item);
    }
}
