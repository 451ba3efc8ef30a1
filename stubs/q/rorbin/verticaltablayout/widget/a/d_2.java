// Stand-in for VerticalTabLayout's ITabView.TabTitle (obfuscated widget.a.d_2) with its builder a_2.
package q.rorbin.verticaltablayout.widget.a;

import android.graphics.Color;

public class d_2 {
    public final String content;
    public final int colorSelected;
    public final int colorNormal;
    public final int textSize;

    d_2(a_2 builder) {
        content = builder.content;
        colorSelected = builder.colorSelected;
        colorNormal = builder.colorNormal;
        textSize = builder.textSize;
    }

    public static class a_2 {
        private String content = "";
        private int colorSelected = 0xFFFF4081;
        private int colorNormal = Color.GRAY;
        private int textSize = 16;

        /** Title text. */
        public a_2 a(String content) {
            this.content = content;
            return this;
        }

        /** Text colours of the selected and the normal state. */
        public a_2 a(int colorSelected, int colorNormal) {
            this.colorSelected = colorSelected;
            this.colorNormal = colorNormal;
            return this;
        }

        /** Text size in sp. */
        public a_2 a(int sizeSp) {
            this.textSize = sizeSp;
            return this;
        }

        public d_2 a() {
            return new d_2(this);
        }
    }
}
