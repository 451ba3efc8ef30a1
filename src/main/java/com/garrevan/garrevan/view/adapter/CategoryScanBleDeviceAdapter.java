/*
 * Binds found devices to cells using the Category each one matched, setting its name and icon; the
 * caller picks the cell layout.
 */
package com.garrevan.garrevan.view.adapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.garrevan.baseapp.R;
import com.garrevan.bean.CategoryScanBleDeviceBean;

import java.util.List;

/** BLE devices found nearby, shown by the model they matched; the layout picks strip or grid cells. */
public class CategoryScanBleDeviceAdapter extends BaseQuickAdapter<CategoryScanBleDeviceBean, BaseViewHolder> {

    /**
     * The layout must contain tv_category_name; the icon view is optional.
     */
    public CategoryScanBleDeviceAdapter(int layoutResId, @Nullable List<CategoryScanBleDeviceBean> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, CategoryScanBleDeviceBean item) {
        // getCategory() must not be null here, since its name is read directly.
        holder.setText(R.id.tv_category_name, item.getCategory().getName());
        CategoryIcons.show(holder.getViewOrNull(R.id.img_category_icon), item.getCategory());
    }
}
