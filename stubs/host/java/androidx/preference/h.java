// Stand-in for the Downloads app (UI package): androidx PreferenceFragmentCompat. onCreate builds
// the page's preferences (onCreatePreferences) and shows them as rows in a list view, drawn again
// whenever a preference changes.
package androidx.preference;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import androidx.fragment.app.Fragment;

public abstract class h extends Fragment {
    private PreferenceGroup screen;
    private LinearLayout list;
    private boolean redrawPosted;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        // The stub makes an empty screen itself, so getPreferenceScreen is never null in
        // onCreatePreferences; in androidx it stays null until the page sets or inflates one.
        screen = new PreferenceGroup(getContext());
        screen.onChange = this::postRedraw;
        // The root key is always null here; androidx passes the preference-root key from the
        // fragment's arguments.
        onCreatePreferences(savedInstanceState, null);
        redraw();
    }

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    public PreferenceGroup getPreferenceScreen() {
        return screen;
    }

    public Preference findPreference(CharSequence key) {
        return screen.find(key);
    }

    public View getListView() {
        return list;
    }

    private void postRedraw() {
        if (redrawPosted || list == null) return;
        redrawPosted = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            redrawPosted = false;
            redraw();
        });
    }

    private void redraw() {
        list.removeAllViews();
        addRows(screen);
    }

    private void addRows(PreferenceGroup group) {
        for (Preference p : group.children) {
            if (!p.isVisible()) continue;
            if (p instanceof PreferenceGroup) {
                addRows((PreferenceGroup) p);
                continue;
            }
            View row = p.createRow(list);
            p.onBindViewHolder(new m(row));
            list.addView(row);
        }
    }
}
