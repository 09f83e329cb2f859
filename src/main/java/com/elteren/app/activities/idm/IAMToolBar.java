/*
 * Binds to the toolbar found in the given view and sends clicks on its ellipsis and launchpad
 * buttons, and on the popup menu items, to the IDM activity. Titles fall back to string resources
 * when they are empty. The inflated menu is filtered so that only items whose titles are in
 * ellipsisItems are shown. Title, visibility and menu changes are posted through runOnUiThread.
 */
package com.elteren.app.activities.idm;

import android.view.Gravity;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;

import com.elteren.app.R;

import java.util.HashSet;
import java.util.Set;

/**
 * This class deals with setting/removing the title and subtitle along with a popup window
 */
class IAMToolBar {

    private Toolbar toolbar;
    private PopupMenu ellipsisMenu;
    /**
     * Starts empty, so a menu shown before setEllipsisItems has every item hidden.
     */
    private Set<String> ellipsisItems;

     /**
     * Constructor assigns the extra parameters (toolbar, ellipsisMenu, and ellipsisItems)
     *
     */
    IAMToolBar(IDM idm, View view) {
        // The toolbar must be found before createMenu, because the PopupMenu is anchored to it.
        toolbar = view.findViewById(R.id.webview_toolbar);

        View elipsesView = toolbar.findViewById(R.id.webview_elipsis);
        elipsesView.setOnClickListener(idm);
        View toLaunchpad = toolbar.findViewById(R.id.webview_to_launchpad);
        toLaunchpad.setOnClickListener(idm);

        ellipsisItems = new HashSet<>();
        createMenu(idm);

    }



    /**
     * Both strings must be non-null, since isEmpty is called on them. An empty one selects the
     * default resource title or subtitle.
     */
    void setTitles(AppCompatActivity idm, final String title, final String subTitle){
        idm.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (!title.isEmpty()) {
                    toolbar.setTitle(title);
                } else {
                    toolbar.setTitle(R.string.web_view_toolbar_title);
                }

                if (!subTitle.isEmpty()) {
                    toolbar.setSubtitle(subTitle);
                } else {
                    toolbar.setSubtitle(R.string.web_view_toolbar_sub_title);
                }
            }
        });
    }


    private void createMenu(IDM idm){
        // Makes createMenu a no-op after the first call, so one IAMToolBar builds at most one
        // menu.
        if(ellipsisMenu != null)
            return;
        ellipsisMenu = new PopupMenu(idm, toolbar, Gravity.RIGHT);
        ellipsisMenu.getMenuInflater().inflate(R.menu.webview_menu, ellipsisMenu.getMenu());
        ellipsisMenu.setOnMenuItemClickListener(idm);
    }



    void toggleEllipsisVis(final int visibility, AppCompatActivity idm){
        idm.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The button is looked up again on each call instead of being kept in a field.
                View elipsesView = toolbar.findViewById(R.id.webview_elipsis);
                elipsesView.setVisibility(visibility);
            }
        });

    }



    void setEllipsisItems(Set<String> newEllipsisItems){
        // A null set leaves the previous items in place.
        if(newEllipsisItems == null)
            return;
        ellipsisItems = newEllipsisItems;
    }



    /**
     * Returns true if at least one menu item's title is in items. An empty set gives false. The
     * loop keeps going after a match, but the result is the same.
     */
    boolean validMenuItems(Set<String> items){
        boolean valid = false;
        for(int i = 0; i < ellipsisMenu.getMenu().size(); i++){
            if(!items.contains(ellipsisMenu.getMenu().getItem(i).getTitle()))
                continue;
            valid = true;
        }
        return valid;
    }




    /**
     * Shows the ellipsis menu with only the items whose titles are in ellipsisItems visible.
     *
     */
    void toggleEllipsisMenu(IDM idm) {
        idm.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Visibility is reset on every show, so items that have been dropped from
                // ellipsisItems are hidden again.
                for(int i = 0;i < ellipsisMenu.getMenu().size(); i++){
                    if(ellipsisItems.contains(ellipsisMenu.getMenu().getItem(i).getTitle()))
                        ellipsisMenu.getMenu().getItem(i).setVisible(true);
                    else
                        ellipsisMenu.getMenu().getItem(i).setVisible(false);
                }


                ellipsisMenu.show();
            }
        });
    }

}
