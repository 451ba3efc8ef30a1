// Stand-in for VerticalTabLayout's TabAdapter (q.rorbin.verticaltablayout.adapter.TabAdapter) under
// the obfuscated names the app implements: b = title, c = icon, d = badge, a = background.
package q.rorbin.verticaltablayout.b;

import q.rorbin.verticaltablayout.widget.a.c_2;
import q.rorbin.verticaltablayout.widget.a.d_2;

public interface b_2 {
    int getCount();

    d_2 b(int position);

    c_2 c(int position);

    q.rorbin.verticaltablayout.widget.a.b_2 d(int position);

    /** Background resource of the tab, or -1 for none. */
    int a(int position);
}
