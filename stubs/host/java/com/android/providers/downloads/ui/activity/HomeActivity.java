// Stand-in for the Downloads app (UI package): the activity hosting the home page: action bar,
// tabs, bottom navigation and its menu, the Xunlei header and the list with its combined card.
package com.android.providers.downloads.ui.activity;

import J0.h;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import androidx.fragment.app.FragmentManager;
import com.android.providers.downloads.ui.DownloadListDelegate;
import com.android.providers.downloads.ui.R;
import com.android.providers.downloads.ui.adapter.home.viewholder.e;
import miuix.appcompat.internal.app.widget.ActionBarImpl;
import miuix.navigator.navigation.b;

public class HomeActivity extends Activity {
    public final FragmentManager fragments = new FragmentManager(this);
    public Menu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pages_home);
        h home = new h(fragments);
        fragments.add(home);
        home.onCreate(savedInstanceState);

        new ActionBarImpl.TabImpl(findViewById(R.id.pages_tab_download)).setText(R.string.download);
        new ActionBarImpl.TabImpl(findViewById(R.id.pages_tab_rank)).setText(R.string.rank);
        b navDownload = findViewById(R.id.pages_nav_download);
        b navRank = findViewById(R.id.pages_nav_rank);
        navDownload.setTitle(getString(R.string.download));
        navRank.setTitle(getString(R.string.rank));
        navDownload.setOnClickListener(v -> home.c(0));
        navRank.setOnClickListener(v -> home.c(1));
        menu = new PopupMenu(this, navDownload).getMenu();
        new miuix.navigator.navigation.h(this).inflate(R.menu.pages_bottom, menu);

        new DownloadListDelegate(findViewById(R.id.pages_xl_header)).updateXlTipVisibility();

        ViewGroup list = findViewById(R.id.pages_list);
        e card = new e(getLayoutInflater().inflate(R.layout.pages_card, list, false));
        list.addView(card.itemView);
        K0.b combined = new K0.b();
        combined.a = 6;
        combined.c = getString(R.string.download_in_process);
        e.a(card, 0, combined);
    }
}
