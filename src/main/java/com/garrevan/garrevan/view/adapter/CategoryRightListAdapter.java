/*
 * Drives a list of CategorySection rows of two view types. Header sections get their own inflated
 * layout with a section title, and item sections use the default layout with the category's name
 * and icon. Both kinds carry a Category as their object, which convert casts and reads.
 */
package com.garrevan.garrevan.view.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.garrevan.baseapp.R;
import com.garrevan.bean.CategorySection;
import com.ixritec.ralvitra.bean.export.Category;

import java.util.List;

/** The sectioned model grid: header rows name a category, item rows show its models. */
public class CategoryRightListAdapter extends BaseQuickAdapter<CategorySection, BaseViewHolder> {
    /**
     * Item rows use type 0 and the layout passed to super; only header rows use this type.
     */
    private static final int TYPE_HEADER = 1;

    public CategoryRightListAdapter(@Nullable List<CategorySection> data) {
        super(R.layout.item_category_right, data);
    }

    @Override
    protected int getDefItemViewType(int position) {
        return getItem(position).isHeader() ? TYPE_HEADER : 0;
    }

    @Override
    protected BaseViewHolder onCreateDefViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            // Header rows are inflated from their own layout without attaching to the parent, as
            // RecyclerView requires.
            return createBaseViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_category_right_header, parent, false));
        }
        return super.onCreateDefViewHolder(parent, viewType);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, CategorySection item) {
        // Header and item sections must both hold a Category, or this cast throws.
        Category category = (Category) item.getObject();
        if (item.isHeader()) {
            holder.setText(R.id.tv_section_title, category.getName());
        } else {
            holder.setText(R.id.tv_category_name, category.getName());
            CategoryIcons.show(holder.getViewOrNull(R.id.img_category_icon), category);
        }
    }
}
