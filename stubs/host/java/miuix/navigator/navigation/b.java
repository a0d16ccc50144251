// Stand-in for the Downloads app (UI package): a miuix bottom navigation tab.
package miuix.navigator.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;
import io.github.libxposed.api.XposedDispatch;

public class b extends TextView {
    public b(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTitle(CharSequence title) {
        XposedDispatch.run(this, b.class, "setTitle", new Object[]{title}, a -> {
            setText((CharSequence) a[0]);
            return null;
        });
    }
}
