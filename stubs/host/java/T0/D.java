// Stand-in for the Downloads app (UI package): the app's preferences holder (its default
// SharedPreferences "<package>_preferences"): the download folder and the info-flow switches.
// The default-folder setter and the switch accessors run through the framework's dispatcher
// (the module hooks them).
package T0;

import android.content.Context;
import android.content.SharedPreferences;
import com.android.providers.downloads.ui.app.GlobalApplication;
import io.github.libxposed.api.XposedDispatch;

public class D {
    private static final String KEY_DOWNLOAD_PATH = "download_path";
    private static final String DEFAULT_DOWNLOAD_PATH = "/storage/emulated/0/Download";
    private static final D INSTANCE = new D();

    public static D p() {
        return INSTANCE;
    }

    private static SharedPreferences prefs() {
        Context context = GlobalApplication.j();
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /** The download folder; the default one is written first if none is stored. */
    public String n() {
        if (!prefs().contains(KEY_DOWNLOAD_PATH)) S();
        return prefs().getString(KEY_DOWNLOAD_PATH, DEFAULT_DOWNLOAD_PATH);
    }

    /** Writes the default download folder. */
    public void S() {
        XposedDispatch.run(this, D.class, "S", new Object[0], a -> {
            prefs().edit().putString(KEY_DOWNLOAD_PATH, DEFAULT_DOWNLOAD_PATH).apply();
            return null;
        });
    }

    private boolean get(String name, String key) {
        return (Boolean) XposedDispatch.run(this, D.class, name, new Object[0], a -> prefs().getBoolean(key, true));
    }

    private void put(String name, String key, boolean value) {
        XposedDispatch.run(this, D.class, name, new Object[] {value}, a -> {
            prefs().edit().putBoolean(key, (Boolean) a[0]).apply();
            return null;
        });
    }

    public boolean F() {
        return get("F", "info_flow_show");
    }

    public void e(boolean show) {
        put("e", "info_flow_show", show);
    }

    public boolean E() {
        return get("E", "key_rank_show");
    }

    public void d0(boolean show) {
        put("d0", "key_rank_show", show);
    }

    public boolean G() {
        return get("G", "Banner_show");
    }

    public void i0(boolean show) {
        put("i0", "Banner_show", show);
    }

    public boolean D() {
        return get("D", "info_flow_only_load_wifi_new");
    }

    public void c0(boolean wifiOnly) {
        put("c0", "info_flow_only_load_wifi_new", wifiOnly);
    }
}
