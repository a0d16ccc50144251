// Stand-in for the Downloads app (UI package): the miuix action bar view that renders the title.
package miuix.appcompat.internal.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;
import io.github.libxposed.api.XposedDispatch;

public class ActionBarView extends TextView {
    public ActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTitle(CharSequence title) {
        XposedDispatch.run(this, ActionBarView.class, "setTitle", new Object[]{title}, a -> {
            setText((CharSequence) a[0]);
            return null;
        });
    }
}
