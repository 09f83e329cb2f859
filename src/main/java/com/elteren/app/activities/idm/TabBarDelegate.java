package com.elteren.app.activities.idm;

/**
 * Receives the URL stored in the tag of the selected tab.
 */
interface TabBarDelegate {
    // responds when tab selected
    void tabChange(String url);
}
