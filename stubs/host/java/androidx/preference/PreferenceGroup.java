// Stand-in for the Downloads app (UI package): androidx PreferenceGroup, the container that
// getParent() returns; b adds a preference (kept in order), k removes one.
package androidx.preference;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;

public class PreferenceGroup extends Preference {
    final List<Preference> children = new ArrayList<>();
    private int nextOrder;
    /** Set on a page's root: redraws the page's rows. */
    Runnable onChange;

    public PreferenceGroup(Context context) {
        super(context);
    }

    public boolean b(Preference preference) {
        if (preference.getOrder() == DEFAULT_ORDER) preference.setOrder(nextOrder++);
        int i = 0;
        while (i < children.size() && children.get(i).getOrder() <= preference.getOrder()) i++;
        children.add(i, preference);
        preference.parent = this;
        notifyChanged();
        return true;
    }

    public boolean k(Preference preference) {
        boolean removed = children.remove(preference);
        if (removed) preference.parent = null;
        notifyChanged();
        return removed;
    }

    Preference find(CharSequence key) {
        for (Preference p : children) {
            if (key.toString().equals(p.getKey())) return p;
            if (p instanceof PreferenceGroup) {
                Preference found = ((PreferenceGroup) p).find(key);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Override
    protected void notifyChanged() {
        if (onChange != null) onChange.run();
        else super.notifyChanged();
    }
}
