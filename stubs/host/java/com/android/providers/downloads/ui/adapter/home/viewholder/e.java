// Stand-in for the Downloads app (UI package): the home list's combined card view holder.
package com.android.providers.downloads.ui.adapter.home.viewholder;

import android.view.View;
import android.widget.TextView;
import com.android.providers.downloads.ui.R;
import io.github.libxposed.api.XposedDispatch;

public class e {
    public final View itemView;

    public e(View itemView) {
        this.itemView = itemView;
    }

    /** Binds a card: its title and its more button. */
    public static void a(e holder, int position, K0.b task) {
        XposedDispatch.run(null, e.class, "a", new Object[]{holder, position, task}, x -> {
            View view = ((e) x[0]).itemView;
            ((TextView) view.findViewById(R.id.pages_card_title)).setText(((K0.b) x[2]).c);
            view.findViewById(R.id.more_button).setVisibility(View.VISIBLE);
            return null;
        });
    }
}
