// Stand-in for the Downloads app (UI package): the miuix ActionBar, showing its title on its ActionBarView.
package miuix.appcompat.app;

import miuix.appcompat.internal.app.widget.ActionBarView;

public class ActionBar {
    private final ActionBarView view;

    public ActionBar(ActionBarView view) {
        this.view = view;
    }

    public void setTitle(CharSequence title) {
        view.setTitle(title);
    }
}
