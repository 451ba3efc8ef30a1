// Stand-in for VerticalTabLayout's ITabView.TabBadge (obfuscated widget.a.b_2): the type of the
// adapter's badge, which the app leaves null (no badges are shown).
package q.rorbin.verticaltablayout.widget.a;

public class b_2 {
}
