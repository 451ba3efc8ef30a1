// Stand-in for VerticalTabLayout (com.github.qstumn, not on Maven Central; the app uses a fork whose
// listener also hears the tab that loses the selection): a vertical, scrollable list of TabViews
// built from a TabAdapter, one selected at a time. Only the members the app calls. Own code.
package q.rorbin.verticaltablayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import q.rorbin.verticaltablayout.adapter.TabAdapter;
import q.rorbin.verticaltablayout.widget.TabView;

public class VerticalTabLayout extends ScrollView {

    /**
     * Tab selection listener: onTabSelected on each state change (isSelected false for the tab
     * that loses the selection), onTabReselected on a tap on the selected tab.
     */
    public interface OnTabSelectedListener {
        void onTabSelected(TabView tab, int position, boolean isSelected);

        void onTabReselected(TabView tab, int position);
    }

    private final LinearLayout tabStrip;
    private final List<OnTabSelectedListener> listeners = new ArrayList<>();
    private TabAdapter adapter;
    private int selected = -1;

    public VerticalTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        tabStrip = new LinearLayout(context);
        tabStrip.setOrientation(LinearLayout.VERTICAL);
        addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Bottom padding of the tab strip, so the last tabs can scroll above an overlapping view. */
    public void setTabStriBottomPadding(int padding) {
        tabStrip.setPadding(tabStrip.getPaddingLeft(), tabStrip.getPaddingTop(),
                tabStrip.getPaddingRight(), padding);
    }

    public void setTabAdapter(TabAdapter adapter) {
        this.adapter = adapter;
        tabStrip.removeAllViews();
        selected = -1;
        if (adapter == null) {
            return;
        }
        for (int pos = 0; pos < adapter.getCount(); pos++) {
            final TabView tab = new TabView(getContext());
            int background = adapter.getBackground(pos);
            if (background > 0) {
                tab.setBackgroundResource(background);
            }
            tab.bindTab(adapter.getTitle(pos), adapter.getIcon(pos));
            final int position = pos;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setTabSelected(position, true);
                }
            });
            tabStrip.addView(tab, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        if (adapter.getCount() > 0) {
            setTabSelected(0, false);
        }
    }

    public void addOnTabSelectedListener(OnTabSelectedListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public int getTabCount() {
        return tabStrip.getChildCount();
    }

    public TabView getTabAt(int position) {
        return (TabView) tabStrip.getChildAt(position);
    }

    /**
     * Selects the tab at {@code position} and scrolls it into view; listeners are told only when
     * {@code callListener} is true (a selection that follows the content's own scrolling passes
     * false so the content is not moved again).
     */
    public void setTabSelected(int position, boolean callListener) {
        if (position < 0 || position >= getTabCount()) {
            return;
        }
        final TabView tab = getTabAt(position);
        if (position == selected) {
            if (callListener) {
                for (OnTabSelectedListener l : listeners) {
                    l.onTabReselected(tab, position);
                }
            }
            return;
        }
        int old = selected;
        selected = position;
        if (old >= 0) {
            getTabAt(old).setChecked(false);
        }
        tab.setChecked(true);
        post(new Runnable() {
            @Override
            public void run() {
                int top = tab.getTop();
                int bottom = tab.getBottom();
                if (top < getScrollY()) {
                    smoothScrollTo(0, top);
                } else if (bottom > getScrollY() + getHeight()) {
                    smoothScrollTo(0, bottom - getHeight());
                }
            }
        });
        if (callListener) {
            for (OnTabSelectedListener l : listeners) {
                if (old >= 0) {
                    l.onTabSelected(getTabAt(old), old, false);
                }
                l.onTabSelected(tab, position, true);
            }
        }
    }
}
