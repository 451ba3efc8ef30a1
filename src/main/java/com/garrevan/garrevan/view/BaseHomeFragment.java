package com.garrevan.garrevan.view;

import com.garrevan.base.domain.DeviceGroup;

/**
 * Base of the Home tab: the main screen sets its title and the device group it lists.
 */
public abstract class BaseHomeFragment extends BaseFragment {

    /** Lists the devices of this group (null: all devices), refreshing the list if asked. */
    public abstract void setGroup(DeviceGroup group, boolean autoRefresh);

    /** Title to show once the view exists. */
    protected abstract void setDefaultTitle(String title);

    protected abstract void setTitle(String title);

    /** The Home tab was selected again by the main screen. */
    public void onTabSelected() {
        // Only lays the header out again; nothing is reloaded here.
        onHeaderLayout();
    }

    /** The Home tab button was tapped. */
    public void onHomeTabClick() {
    }

    /** Lays the header out again for the list's current scroll position. */
    protected void onHeaderLayout() {
    }

    /** The page was shown or hidden. */
    protected void onVisibilityChanged() {
    }

    /** The texts in the list header changed. */
    protected void onHeaderContentChanged() {
    }

    @Override
    protected void onVisible() {
        // super returns early when the view is not ready, but onVisibilityChanged still runs, so
        // it must not assume the views exist.
        super.onVisible();
        onVisibilityChanged();
    }

    @Override
    protected void onInvisible() {
        super.onInvisible();
        onVisibilityChanged();
    }
}
