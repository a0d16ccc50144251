// Stand-in for the Downloads app (UI package): the rank fragment (the home page's second page).
package J0;

import androidx.fragment.app.Fragment;

public class s extends Fragment {
}
