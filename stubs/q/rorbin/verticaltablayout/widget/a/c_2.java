// Stand-in for VerticalTabLayout's ITabView.TabIcon (obfuscated widget.a.c_2) with its builder a_2.
package q.rorbin.verticaltablayout.widget.a;

import android.view.Gravity;

public class c_2 {
    public final int selectedIcon;
    public final int normalIcon;
    public final int iconGravity;
    public final int margin;

    c_2(a_2 builder) {
        selectedIcon = builder.selectedIcon;
        normalIcon = builder.normalIcon;
        iconGravity = builder.iconGravity;
        margin = builder.margin;
    }

    public static class a_2 {
        private int selectedIcon;
        private int normalIcon;
        private int iconGravity = Gravity.START;
        private int margin;

        /** Icon drawables of the selected and the normal state. */
        public a_2 a(int selectedIconRes, int normalIconRes) {
            this.selectedIcon = selectedIconRes;
            this.normalIcon = normalIconRes;
            return this;
        }

        /** Side of the title the icon sits on (Gravity.START/END/TOP/BOTTOM). */
        public a_2 a(int gravity) {
            this.iconGravity = gravity;
            return this;
        }

        /** Gap between icon and title in px. */
        public a_2 b(int margin) {
            this.margin = margin;
            return this;
        }

        public c_2 a() {
            return new c_2(this);
        }
    }
}
