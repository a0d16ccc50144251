// Stand-in for the Downloads app (UI package): androidx PreferenceViewHolder, holding a row view.
package androidx.preference;

import android.view.View;

public class m {
    public final View itemView;

    public m(View itemView) {
        this.itemView = itemView;
    }
}
