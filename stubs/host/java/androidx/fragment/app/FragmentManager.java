// Stand-in for the Downloads app's androidx FragmentManager (not served by Maven Central): the
// fragments an activity of the app stand-in holds.
package androidx.fragment.app;

import android.app.Activity;
import java.util.ArrayList;
import java.util.List;

public class FragmentManager {
    private final Activity host;
    private final List<Fragment> fragments = new ArrayList<>();

    public FragmentManager(Activity host) {
        this.host = host;
    }

    public void add(Fragment fragment) {
        fragment.host = host;
        fragments.add(fragment);
    }

    public List<Fragment> getFragments() {
        return new ArrayList<>(fragments);
    }
}
