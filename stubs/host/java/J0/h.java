// Stand-in for the Downloads app (UI package): the home page controller: its pages, the toolbar
// icon and the ActionBar title of the selected page.
package J0;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import com.android.providers.downloads.ui.R;
import io.github.libxposed.api.XposedDispatch;
import java.util.ArrayList;
import java.util.List;
import miuix.appcompat.app.ActionBar;
import miuix.appcompat.internal.app.widget.ActionBarView;

public class h extends Fragment {
    private final FragmentManager pages;
    private a pager;
    private ActionBar actionBar;
    private ImageView icon;
    private int page;

    public h(FragmentManager pages) {
        this.pages = pages;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        pager = new a();
        pager.c(0, new q());
        pager.c(1, new s());
        for (Fragment f : a.d(pager)) pages.add(f);
        icon = getActivity().findViewById(R.id.pages_toolbar_icon);
        b(new ActionBar((ActionBarView) getActivity().findViewById(R.id.pages_action_bar_view)));
    }

    private void b(ActionBar bar) {
        XposedDispatch.run(this, h.class, "b", new Object[]{bar}, x -> {
            actionBar = (ActionBar) x[0];
            icon.setVisibility(View.VISIBLE);
            c(page);
            return null;
        });
    }

    /** Selects a page and shows its title. */
    public void c(int position) {
        page = position;
        actionBar.setTitle(getActivity().getString(position == 1 ? R.string.rank : R.string.download));
    }

    /** The pager adapter: the fragment of each page. */
    static final class a {
        private final List<Fragment> fragments = new ArrayList<>();

        void c(int position, Fragment fragment) {
            XposedDispatch.run(this, a.class, "c", new Object[]{position, fragment}, x -> {
                int at = (Integer) x[0];
                while (fragments.size() <= at) fragments.add(null);
                fragments.set(at, (Fragment) x[1]);
                return null;
            });
        }

        static List<Fragment> d(a adapter) {
            return adapter.fragments;
        }
    }
}
