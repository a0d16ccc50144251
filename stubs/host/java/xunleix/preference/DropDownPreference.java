// Stand-in for the Downloads app (UI package): xunleix DropDownPreference, a row whose widget
// (the layout set as its widget layout, e.g. miuix_preference_widget_spinner) is a Spinner of the
// entries; a pick is offered to the change listener and, if accepted, becomes the value.
package xunleix.preference;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import androidx.preference.Preference;
import androidx.preference.m;
import com.android.providers.downloads.ui.R;
import java.util.Arrays;

public class DropDownPreference extends Preference {
    private CharSequence[] entries = new CharSequence[0];
    private CharSequence[] entryValues = new CharSequence[0];
    private String value;

    public DropDownPreference(Context context) {
        super(context);
    }

    public void setEntries(CharSequence[] entries) {
        this.entries = entries;
        notifyChanged();
    }

    public void setEntryValues(CharSequence[] entryValues) {
        this.entryValues = entryValues;
        notifyChanged();
    }

    public void setValue(String value) {
        this.value = value;
        notifyChanged();
    }

    @Override
    public void onBindViewHolder(m holder) {
        super.onBindViewHolder(holder);
        Spinner spinner = holder.itemView.findViewById(R.id.settings_spinner);
        if (spinner == null) return;
        spinner.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, entries));
        spinner.setSelection(Math.max(0, Arrays.asList(entryValues).indexOf(value)));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String picked = entryValues[position].toString();
                if (picked.equals(value)) return;
                if (callChangeListener(picked)) setValue(picked);
                else notifyChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }
}
