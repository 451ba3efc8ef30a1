// Stand-in for VerticalTabLayout's ITabView: the title, icon and badge a tab is built from, each
// with its builder.
package q.rorbin.verticaltablayout.widget;

import android.graphics.Color;
import android.view.Gravity;

public interface ITabView {

    class TabTitle {
        public final String content;
        public final int colorSelected;
        public final int colorNormal;
        public final int textSize;

        TabTitle(Builder builder) {
            content = builder.content;
            colorSelected = builder.colorSelected;
            colorNormal = builder.colorNormal;
            textSize = builder.textSize;
        }

        public static class Builder {
            private String content = "";
            private int colorSelected = 0xFFFF4081;
            private int colorNormal = Color.GRAY;
            private int textSize = 16;

            /** Title text. */
            public Builder setContent(String content) {
                this.content = content;
                return this;
            }

            /** Text colours of the selected and the normal state. */
            public Builder setTextColor(int colorSelected, int colorNormal) {
                this.colorSelected = colorSelected;
                this.colorNormal = colorNormal;
                return this;
            }

            /** Text size in sp. */
            public Builder setTextSize(int sizeSp) {
                this.textSize = sizeSp;
                return this;
            }

            public TabTitle build() {
                return new TabTitle(this);
            }
        }
    }

    class TabIcon {
        public final int selectedIcon;
        public final int normalIcon;
        public final int iconGravity;
        public final int margin;

        TabIcon(Builder builder) {
            selectedIcon = builder.selectedIcon;
            normalIcon = builder.normalIcon;
            iconGravity = builder.iconGravity;
            margin = builder.margin;
        }

        public static class Builder {
            private int selectedIcon;
            private int normalIcon;
            private int iconGravity = Gravity.START;
            private int margin;

            /** Icon drawables of the selected and the normal state. */
            public Builder setIcon(int selectedIconRes, int normalIconRes) {
                this.selectedIcon = selectedIconRes;
                this.normalIcon = normalIconRes;
                return this;
            }

            /** Side of the title the icon sits on (Gravity.START/END/TOP/BOTTOM). */
            public Builder setIconGravity(int gravity) {
                this.iconGravity = gravity;
                return this;
            }

            /** Gap between icon and title in px. */
            public Builder setIconMargin(int margin) {
                this.margin = margin;
                return this;
            }

            public TabIcon build() {
                return new TabIcon(this);
            }
        }
    }

    /** The type of the adapter's badge, which the app leaves null (no badges are shown). */
    class TabBadge {
    }
}
