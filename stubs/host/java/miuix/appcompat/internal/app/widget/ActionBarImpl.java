// Stand-in for the Downloads app (UI package): the miuix ActionBar implementation; only its tab.
package miuix.appcompat.internal.app.widget;

import android.widget.TextView;
import io.github.libxposed.api.XposedDispatch;

public class ActionBarImpl {

    /** An action bar tab, showing its text on a view. */
    public static class TabImpl {
        private final TextView view;

        public TabImpl(TextView view) {
            this.view = view;
        }

        public void setText(int resId) {
            XposedDispatch.run(this, TabImpl.class, "setText", new Object[]{resId}, a -> {
                view.setText((Integer) a[0]);
                return null;
            });
        }
    }
}
