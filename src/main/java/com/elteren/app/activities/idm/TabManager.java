/*
 * Wraps a scrollable TabLayout so each tab carries its product URL as its tag, and a selected tab
 * reports that URL to the delegate. Tabs are added one by one, their URLs can be refreshed by
 * title, and removeTabBar clears and hides the bar on the UI thread. lastTab starts at -1 and
 * blocks callbacks until the first addTab records a selection.
 */
package com.elteren.app.activities.idm;

import android.app.Activity;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

import java.util.HashMap;

public class TabManager implements TabLayout.OnTabSelectedListener {
    private TabLayout tabBar;
    private TabBarDelegate callback;
    int lastTab = -1;

    TabManager(TabLayout b, TabBarDelegate controller){
        tabBar = b;
        tabBar.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabBar.setOnTabSelectedListener(this);
        callback = controller;
    }

    void addTab(String name, String url){
        TabLayout.Tab t = tabBar.newTab();
        t.setText(name);
        t.setTag(url);
        tabBar.addTab(t);
        // Adding the first tab makes TabLayout select it and call onTabSelected while lastTab is
        // still -1, so the first tab opens nothing. The selected position is recorded only after
        // that.
        setLastTab();
    }
    int getVisibility(){ return tabBar.getVisibility(); }
    void setVisibility(int view){ tabBar.setVisibility(view); }

    void setLastTab(){ lastTab = tabBar.getSelectedTabPosition(); }

    public void refreshUrls(HashMap<String, String> productTabs){
        // update each tab's url by its title
        for (int i = 0; i < tabBar.getTabCount(); i++){
            TabLayout.Tab tab = tabBar.getTabAt(i);
            CharSequence title = tab.getText();
            String url = productTabs.get(title);
            // Tabs whose title is not in the map keep their old URL.
            if (url == null){ continue; }
            tabBar.getTabAt(i).setTag(url);
        }
    }

    public void removeTabBar(Activity a){
        // run on the UI Thread within an activity
        if (tabBar.getVisibility() != View.VISIBLE) {
            return;
        }
        final TabLayout tabs = tabBar;
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (tabs.getTabCount() > 0){
                    tabs.removeAllTabs();
                }
                tabs.setVisibility(View.GONE);
            }
        });
    }

    public void onTabSelected(TabLayout.Tab tab) {
        if (lastTab == -1) { return; }
        callback.tabChange( (String) tab.getTag() );
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {}
    @Override
    public void onTabReselected(TabLayout.Tab tab) {}
}
