// Stand-in for the Downloads app (UI package): androidx Preference, one row of a settings page.
package androidx.preference;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.android.providers.downloads.ui.R;

public class Preference {
    /** Change listener: true accepts the new value. */
    public interface d {
        boolean onPreferenceChange(Preference preference, Object newValue);
    }

    /** Click listener: true means the click was handled. */
    public interface e {
        boolean onPreferenceClick(Preference preference);
    }

    static final int DEFAULT_ORDER = Integer.MAX_VALUE;

    private final Context context;
    private String key;
    private CharSequence title;
    private CharSequence summary;
    private boolean visible = true;
    private boolean persistent = true;
    private int order = DEFAULT_ORDER;
    private int widgetLayoutResource;
    private e clickListener;
    private d changeListener;
    PreferenceGroup parent;

    public Preference(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public CharSequence getTitle() {
        return title;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
        notifyChanged();
    }

    public CharSequence getSummary() {
        return summary;
    }

    public void setSummary(CharSequence summary) {
        this.summary = summary;
        notifyChanged();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        notifyChanged();
    }

    /**
     * The flag is only stored here: no value is ever written to SharedPreferences, unlike
     * androidx, where a persistent preference with a key saves its value.
     */
    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public PreferenceGroup getParent() {
        return parent;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setWidgetLayoutResource(int layoutResId) {
        widgetLayoutResource = layoutResId;
        notifyChanged();
    }

    public void setOnPreferenceClickListener(e listener) {
        clickListener = listener;
    }

    public void setOnPreferenceChangeListener(d listener) {
        changeListener = listener;
    }

    public boolean callChangeListener(Object newValue) {
        return changeListener == null || changeListener.onPreferenceChange(this, newValue);
    }

    /** A tap on the row. */
    public void performClick() {
        // Only the click listener runs here; androidx also ignores the tap on a disabled or
        // unselectable preference and, when no listener handles it, starts the preference's
        // intent.
        if (clickListener != null) clickListener.onPreferenceClick(this);
    }

    /** Asks the page to draw its rows again. */
    protected void notifyChanged() {
        if (parent != null) parent.notifyChanged();
    }

    /** The row view: title, summary and the widget layout in the widget frame. */
    View createRow(ViewGroup list) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View row = inflater.inflate(R.layout.settings_preference_row, list, false);
        if (widgetLayoutResource != 0) {
            inflater.inflate(widgetLayoutResource, (ViewGroup) row.findViewById(android.R.id.widget_frame), true);
        }
        return row;
    }

    public void onBindViewHolder(m holder) {
        ((TextView) holder.itemView.findViewById(android.R.id.title)).setText(title);
        TextView summaryView = holder.itemView.findViewById(android.R.id.summary);
        summaryView.setText(summary);
        // Only a null summary hides the view here; androidx also hides an empty one.
        summaryView.setVisibility(summary == null ? View.GONE : View.VISIBLE);
        holder.itemView.setOnClickListener(v -> performClick());
    }
}
