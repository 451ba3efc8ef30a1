// Stand-in for VerticalTabLayout (com.github.qstumn, not on Maven Central, app uses an obfuscated
// fork): a vertical, scrollable list of TabViews built from a TabAdapter, one selected at a time.
// Only the members the app calls. Own code.
package q.rorbin.verticaltablayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import q.rorbin.verticaltablayout.b.b_2;
import q.rorbin.verticaltablayout.widget.TabView;

public class VerticalTabLayout extends ScrollView {

    /** Tab selection listener: a(tab, pos, selected) on each state change, a(tab, pos) on reselect. */
    public interface i {
        void a(TabView tab, int position, boolean isSelected);

        void a(TabView tab, int position);
    }

    private final LinearLayout tabStrip;
    private final List<i> listeners = new ArrayList<>();
    private b_2 adapter;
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

    public void setTabAdapter(b_2 adapter) {
        this.adapter = adapter;
        tabStrip.removeAllViews();
        selected = -1;
        if (adapter == null) {
            return;
        }
        for (int pos = 0; pos < adapter.getCount(); pos++) {
            final TabView tab = new TabView(getContext());
            int background = adapter.a(pos);
            if (background > 0) {
                tab.setBackgroundResource(background);
            }
            tab.bindTab(adapter.b(pos), adapter.c(pos));
            final int position = pos;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    a(position, true);
                }
            });
            tabStrip.addView(tab, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        if (adapter.getCount() > 0) {
            a(0, false);
        }
    }

    public void a(i listener) {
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
    public void a(int position, boolean callListener) {
        if (position < 0 || position >= getTabCount()) {
            return;
        }
        final TabView tab = getTabAt(position);
        if (position == selected) {
            if (callListener) {
                for (i l : listeners) {
                    l.a(tab, position);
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
            for (i l : listeners) {
                if (old >= 0) {
                    l.a(getTabAt(old), old, false);
                }
                l.a(tab, position, true);
            }
        }
    }
}
