// Stand-in for the Downloads app (UI package): the info-flow settings fragment (three switches in
// one group). onCreatePreferences and onStart run through the framework's dispatcher (the module
// hooks both).
package J0;

import android.content.Context;
import android.os.Bundle;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceGroup;
import androidx.preference.h;
import io.github.libxposed.api.XposedDispatch;

public class m extends h {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        XposedDispatch.run(this, m.class, "onCreatePreferences", new Object[] {savedInstanceState, rootKey}, a -> {
            Context context = getContext();
            PreferenceGroup group = new PreferenceGroup(context);
            group.setKey("pref_info_flow_category");
            getPreferenceScreen().b(group);
            group.b(newSwitch(context, "pref_info_flow_show", "显示资讯"));
            group.b(newSwitch(context, "pref_info_flow_only_wifi_load", "仅 Wi-Fi 下加载资讯"));
            group.b(newSwitch(context, "pref_rank_show", "显示下载热榜"));
            return null;
        });
    }

    private static CheckBoxPreference newSwitch(Context context, String key, String title) {
        CheckBoxPreference p = new CheckBoxPreference(context);
        p.setKey(key);
        p.setTitle(title);
        p.setChecked(true);
        return p;
    }

    @Override
    public void onStart() {
        XposedDispatch.run(this, m.class, "onStart", new Object[0], a -> {
            super.onStart();
            return null;
        });
    }
}
