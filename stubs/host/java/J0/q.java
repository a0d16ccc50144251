// Stand-in for the Downloads app (UI package): the download list fragment (a home page).
package J0;

import androidx.fragment.app.Fragment;

public class q extends Fragment {
    public q() {}
}
