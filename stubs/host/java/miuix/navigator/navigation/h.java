// Stand-in for the Downloads app (UI package): the miuix navigator's menu inflater.
package miuix.navigator.navigation;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import io.github.libxposed.api.XposedDispatch;

public class h {
    private final Context context;

    public h(Context context) {
        this.context = context;
    }

    public void inflate(int menuRes, Menu menu) {
        XposedDispatch.run(this, h.class, "inflate", new Object[]{menuRes, menu}, a -> {
            new MenuInflater(context).inflate((Integer) a[0], (Menu) a[1]);
            return null;
        });
    }
}
