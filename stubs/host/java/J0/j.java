// Stand-in for the Downloads app (UI package): the settings page fragment. Its setup method z1
// builds the page's items; z1 and onResume run through the framework's dispatcher (the module
// hooks both).
package J0;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.h;
import com.android.providers.downloads.ui.activity.InfoFlowSettingActivity;
import io.github.libxposed.api.XposedDispatch;

public class j extends h {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        z1();
    }

    private void z1() {
        XposedDispatch.run(this, j.class, "z1", new Object[0], a -> {
            Context context = getContext();
            PreferenceGroup screen = getPreferenceScreen();
            Preference engine = new Preference(context);
            engine.setKey("xunlei_usage_permission");
            engine.setTitle("迅雷下载引擎");
            screen.b(engine);
            CheckBoxPreference doubleEngine = new CheckBoxPreference(context);
            doubleEngine.setKey("double_engine_toggle");
            doubleEngine.setTitle("双引擎加速");
            screen.b(doubleEngine);
            Preference path = new Preference(context);
            path.setKey("download_path");
            path.setTitle("下载目录");
            path.setSummary(T0.D.p().n());
            screen.b(path);
            Preference infoFlow = new Preference(context);
            infoFlow.setKey("pref_info_flow");
            infoFlow.setTitle("信息流设置");
            infoFlow.setSummary("首页资讯与热榜");
            infoFlow.setOnPreferenceClickListener(p -> {
                getActivity().startActivity(new Intent(context, InfoFlowSettingActivity.class));
                return true;
            });
            screen.b(infoFlow);
            return null;
        });
    }

    @Override
    public void onResume() {
        XposedDispatch.run(this, j.class, "onResume", new Object[0], a -> {
            super.onResume();
            return null;
        });
    }
}
