// Stand-in for VerticalTabLayout's ITabView.TabBadge (obfuscated widget.a.b_2): a badge text.
package q.rorbin.verticaltablayout.widget.a;

public class b_2 {
    public final String text;

    public b_2(String text) {
        this.text = text;
    }
}
