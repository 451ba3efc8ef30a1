package com.garrevan.garrevan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.view.NestedScrollingParent;
import androidx.core.view.ViewCompat;

/**
 * A vertical layout whose top view scrolls away before the content list scrolls: scrolling the
 * list up first hides the top view, scrolling down at the list's start shows it again. The
 * content view is made as tall as this layout so it fills it when the top view is hidden; a side
 * view (if any) gets the same height. The listener hears when the top view is fully hidden or
 * starts to show again.
 */
public class NestedScrollingParentLayout extends LinearLayout implements NestedScrollingParent {

    public interface ScrollListener {
        void onShow();

        void onHide();
    }

    private View topView;
    private View contentView;
    private View sideView;
    private ScrollListener scrollListener;
    private boolean hidden = false;

    public NestedScrollingParentLayout(Context context) {
        this(context, null);
    }

    public NestedScrollingParentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setTopView(View topView) {
        this.topView = topView;
    }

    /** list scrolls inside content; side (may be null) sits beside the list and takes its height. */
    public void setScrollableViews(View list, View content, View side) {
        // Only content and side get resized; list is not kept.
        this.contentView = content;
        this.sideView = side;
        // The new views get their height on the next measure pass.
        requestLayout();
    }

    public void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first pass gives the top view a measured height for topHeight().
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Skipped for unbounded or zero heights, where there is no height for the content to fill.
        if (contentView != null && height > 0 && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            contentView.getLayoutParams().height = height;
            if (sideView != null) {
                sideView.getLayoutParams().height = height;
            }
            // Children are laid out in height plus the top view's height. With 800 and a top view
            // of 200, that is 1000, while this layout reports 800, so scrolling 0 to 200 moves the
            // top view out.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                    height + topHeight(), MeasureSpec.EXACTLY));
            setMeasuredDimension(getMeasuredWidth(), height);
        }
    }

    private int topHeight() {
        // A gone or missing top view adds no height and gives no scroll range.
        return topView == null || topView.getVisibility() == GONE ? 0 : topView.getMeasuredHeight();
    }

    @Override
    public boolean onStartNestedScroll(@NonNull View child, @NonNull View target, int axes) {
        // Only vertical nested scrolls come here; horizontal ones stay with the child.
        return (axes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public void onNestedPreScroll(@NonNull View target, int dx, int dy, @NonNull int[] consumed) {
        // While the top view still shows, scrolling up goes to this layout first.
        boolean hideTop = dy > 0 && getScrollY() < topHeight();
        // The top view comes back only once the list is at its start.
        boolean showTop = dy < 0 && getScrollY() > 0 && !target.canScrollVertically(-1);
        if (hideTop || showTop) {
            scrollBy(0, dy);
            // The whole dy is taken, so the list does not scroll in the same step.
            consumed[1] = dy;
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        // Every scroll is kept between 0 and the top view's height, scrollBy included.
        super.scrollTo(x, Math.max(0, Math.min(y, topHeight())));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // With no top view the layout never counts as hidden.
        boolean nowHidden = topHeight() > 0 && t >= topHeight();
        // The listener hears only changes, not every scroll step.
        if (nowHidden != hidden) {
            hidden = nowHidden;
            if (scrollListener != null) {
                if (hidden) {
                    scrollListener.onHide();
                } else {
                    scrollListener.onShow();
                }
            }
        }
    }
}
