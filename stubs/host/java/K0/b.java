// Stand-in for the Downloads app (UI package): the task model of a download.
package K0;

import io.github.libxposed.api.XposedDispatch;

public class b {
    public int a;
    public long b;
    public String c;
    public String g;
    public String i;
    public String o;

    /** Computes the display name in c. */
    protected void d() {
        XposedDispatch.run(this, b.class, "d", new Object[0], x -> {
            if (c != null) c = c.trim();
            return null;
        });
    }

    /** The name shown for the task. */
    public String e() {
        d();
        return c;
    }
}
