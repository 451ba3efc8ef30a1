// Stand-in for VerticalTabLayout's TabView (not on Maven Central): one tab showing a title with an
// optional icon, switching colours and icon with its checked state. Own code.
package q.rorbin.verticaltablayout.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class TabView extends FrameLayout {

    private final TextView titleView;
    private ITabView.TabTitle title;
    private ITabView.TabIcon icon;
    private boolean checked;

    public TabView(Context context) {
        super(context);
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        int pad = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                getResources().getDisplayMetrics()));
        titleView.setPadding(pad, pad, pad, pad);
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setClickable(true);
    }

    public void bindTab(ITabView.TabTitle title, ITabView.TabIcon icon) {
        this.title = title;
        this.icon = icon;
        refresh();
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        setSelected(checked);
        refresh();
    }

    private void refresh() {
        if (title != null) {
            titleView.setText(title.content);
            titleView.setTextColor(checked ? title.colorSelected : title.colorNormal);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, title.textSize);
        }
        Drawable d = null;
        if (icon != null) {
            int res = checked ? icon.selectedIcon : icon.normalIcon;
            if (res != 0) {
                d = ContextCompat.getDrawable(getContext(), res);
            }
            titleView.setCompoundDrawablePadding(icon.margin);
        }
        int g = icon == null ? Gravity.START : Gravity.getAbsoluteGravity(icon.iconGravity, getLayoutDirection());
        titleView.setCompoundDrawablesWithIntrinsicBounds(
                g == Gravity.LEFT ? d : null, g == Gravity.TOP ? d : null,
                g == Gravity.RIGHT ? d : null, g == Gravity.BOTTOM ? d : null);
    }
}
