// Stand-in for the Downloads app (UI package): androidx CheckBoxPreference. Its row holds a
// CheckBox (android.R.id.checkbox); only a toggle of that box changes the value, through the
// change listener. onBindViewHolder runs through the framework's dispatcher (the module hooks it).
package androidx.preference;

import android.content.Context;
import android.widget.CheckBox;
import com.android.providers.downloads.ui.R;
import io.github.libxposed.api.XposedDispatch;

public class CheckBoxPreference extends Preference {
    private boolean checked;

    public CheckBoxPreference(Context context) {
        super(context);
        setWidgetLayoutResource(R.layout.settings_widget_checkbox);
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        notifyChanged();
    }

    @Override
    public void onBindViewHolder(m holder) {
        XposedDispatch.run(this, CheckBoxPreference.class, "onBindViewHolder", new Object[] {holder}, a -> {
            super.onBindViewHolder((m) a[0]);
            CheckBox box = ((m) a[0]).itemView.findViewById(android.R.id.checkbox);
            if (box != null) {
                box.setChecked(checked);
                box.setOnCheckedChangeListener((v, on) -> {
                    if (callChangeListener(on)) setChecked(on);
                    else notifyChanged();
                });
            }
            return null;
        });
    }
}
