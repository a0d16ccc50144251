// Stand-in for the Downloads app's androidx Fragment (not served by Maven Central): only what the
// module and the app stand-in use. The hosting activity forwards its lifecycle to it.
package androidx.fragment.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Fragment {
    private Bundle arguments;
    Activity host;

    public Fragment() {}

    public void setArguments(Bundle args) {
        arguments = args;
    }

    public Bundle getArguments() {
        return arguments;
    }

    public Activity getActivity() {
        return host;
    }

    public Context getContext() {
        return host;
    }

    public void onCreate(Bundle savedInstanceState) {}

    public void onStart() {}

    public void onResume() {}
}
