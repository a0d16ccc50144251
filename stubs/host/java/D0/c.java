// Stand-in for the Downloads app (UI package): the gate for the home page's bottom bar (and its
// two pages), off here. i() runs through the framework's dispatcher (the module hooks it).
package D0;

import io.github.libxposed.api.XposedDispatch;

public class c {

    public static boolean i() {
        return (Boolean) XposedDispatch.run(null, c.class, "i", new Object[0], a -> false);
    }
}
