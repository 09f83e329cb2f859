/*
 * Hosts the main WebView. onCreate loads the instance settings, sets up the WebView with the
 * custom clients and a JavaScript interface, builds the toolbar, tab bar, quick action button and
 * swipe layout, loads the instance URL and starts a version check. The view client calls
 * onPageStart and onPageFinished, which set the spinner and the pageLoading flag that canScroll
 * reports to the swipe layout. One popup WebView may sit over the main view. Back goes to it
 * first, and refresh, tab changes and closeActiveIDM remove it. The broadcast receiver is
 * registered in onResume and removed in onPause.
 */
package com.elteren.app.activities.idm;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elteren.app.R;
import com.elteren.app.activities.idm.jsfunctions.InstanceJS;
import com.elteren.app.activities.idm.network.HIDBroadCastReceiver;
import com.elteren.app.activities.idm.network.HIDDownloadManager;
import com.elteren.app.activities.launchpad.LaunchPad;
import com.elteren.app.util.crypto.HTTPAuth;
import com.elteren.app.util.json.ResultReader;
import com.elteren.app.util.network.SendRequest;
import com.elteren.app.util.quickactions.QuickActions;
import com.elteren.app.util.settings.InstanceSettings;
import com.elteren.app.util.status.Version;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class IDM extends AppCompatActivity implements View.OnClickListener, TabBarDelegate, PopupMenu.OnMenuItemClickListener, ValueCallback<Boolean>, IAMSwipeLayout.ChildScrollState{

    WebView idm;
    QuickActions fabAction;
    HashMap<String, String> idmSettings;
    public IAMActions iamActions;
    public static final String RELOAD_WEB_VIEW_CONTEXT = "reload";
    private SwipeRefreshLayout swipeLayout;
    private TabManager tabBar;
    private IAMToolBar toolbar;
    WebView idmPopup;
    private HIDBroadCastReceiver hidBroadCastReceiver;
    /**
     * Starts true, so pull-to-refresh stays blocked until the first page finishes. Load errors set
     * it back to true.
     */
    private boolean pageLoading = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_idm);
        // The clients and the refresh listener created below read idmSettings, so it is loaded
        // first.
        idmSettings = InstanceSettings.getInstanceSettings(this);

        idm = findViewById(R.id.web_view);
        initializeWebView(idm);



        initializeUIElements();
        hidBroadCastReceiver = new HIDBroadCastReceiver(idmSettings, this, idm);

        Bundle bundle = this.getIntent().getExtras();


        // Extras are null when the intent carries none, and loadIDM accepts null.
        loadIDM(bundle);

        backgroundTasks();

    }


    private void initializeWebView(WebView webView){
        // Remote debugging of web contents is turned on only for debuggable builds running KitKat
        // or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        webView.setWebViewClient(new HIDWebViewClient(this));
        webView.setWebChromeClient(new HIDWebChromeClient(this));
        // Multiple-window support makes WebView call onCreateWindow, which is where
        // HIDWebChromeClient builds the popup.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setDomStorageEnabled(true);
        // getUserAgent reads the main field idm, not webView, so the popup also gets the main
        // view's agent plus the suffix. idm must already be assigned.
        webView.getSettings().setUserAgentString(getUserAgent());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JavaScriptInterface(this), JavaScriptInterface.JS_INTERFACE_NAME);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setDisplayZoomControls(false);
    }




    String getUserAgent(){
        // Appends an app marker followed by the device manufacturer, model and Android release.
        return idm.getSettings().getUserAgentString() + " - Hitachi Id Android Mobile App DI=" +
                Build.MANUFACTURER + " " + Build.MODEL + " " +
                Build.VERSION.RELEASE;
    }

    private void initializeUIElements(){
        View view = findViewById(R.id.idm_frame);
        tabBar = new TabManager(findViewById(R.id.web_view_tab_bar), this);
        toolbar = new IAMToolBar(this, view);
        fabAction = new QuickActions(findViewById(R.id.quick_action_button), this);
        swipeLayout = findViewById(R.id.idm_swipe_refresh);
        // The view with id idm_swipe_refresh must be an IAMSwipeLayout, or this cast throws
        // ClassCastException.
        IAMSwipeLayout iamSwipeLayout = (IAMSwipeLayout) swipeLayout;
        iamSwipeLayout.setCanChildScroll(this);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Throws away any popup and reloads the instance URL. The refresh indicator is
                // cleared at once instead of waiting for the load.
                removeIDMPopup();
                idm.loadUrl(new URLCreator(idmSettings).getURL(true));
                swipeLayout.setRefreshing(false);
            }
        });

    }

    WebView createIDMPopup(){
        RelativeLayout.LayoutParams layoutParams =  new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.BELOW, R.id.webview_toolbar);
        // Each call makes a new WebView with the same setup and places it below the toolbar.
        // idmPopup then refers to the newest one.
        idmPopup = new WebView(this);
        initializeWebView(idmPopup);
        idmPopup.setLayoutParams(layoutParams);
        addContentView(idmPopup, layoutParams);
        return idmPopup;
    }


    private void loadIDM(Bundle bundle){
        String url = new URLCreator(idmSettings).getURL(true);
        // When the reload extra is true, storage is fully cleared with this activity as the
        // callback. Its onReceiveValue then calls loadIDM(null).
        if(bundle != null && bundle.getBoolean(RELOAD_WEB_VIEW_CONTEXT))
            new WebViewStorage(idm).fullClear(this, this);
        new HTTPAuth(idmSettings).setHTTPAuth(this, idm, url);
        // onBackPressed and the menu actions use iamActions, so they depend on loadIDM having run.
        iamActions = new IAMActions(idm, idmSettings.get("pref_product_version"));
        idm.loadUrl(url);
    }

    private void backgroundTasks(){
        Version checkVersion = new Version(idmSettings, idm, this);
        checkVersion.setHandler();
        new SendRequest().execute(checkVersion);
    }

    void updTitle(HashMap<String, String> menuItems){
        if(menuItems.isEmpty())
            toolbar.setTitles(this, "", "");
        else
            toolbar.setTitles(this, "", menuItems.keySet().iterator().next());

        if(menuItems.size() <= 1){
            tabBar.removeTabBar(this);
        }
    }

    void updTabBar(final HashMap<String, String> menuItems){
        // One entry or none means no tabs, which matches updTitle removing the bar.
        if(menuItems.size() <= 1 )
            return;
        // A bar that is already visible only gets its URLs refreshed. A hidden bar is shown and
        // given one tab for each key and value pair.
        if(tabBar.getVisibility() == View.VISIBLE) {
            tabBar.refreshUrls(menuItems);
        }
        else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tabBar.setVisibility(View.VISIBLE);
                    for(Map.Entry<String, String> entry: menuItems.entrySet())
                        tabBar.addTab(entry.getKey(), entry.getValue());
                }
            });
        }
    }

    /**
     * Returns true as soon as a popup exists. The removal is posted to the UI thread, so idmPopup
     * stays non-null until that post runs.
     */
    boolean removeIDMPopup() {
        if (idmPopup == null)
            return false;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((ViewGroup) idmPopup.getParent()).removeView(idmPopup);
                idmPopup = null;
            }
        });

        return true;
    }

    private boolean backOnPopup(){
        if(idmPopup == null)
            return false;

        // Goes back inside the popup through a new IAMActions and removes the popup when that
        // returns true. Either way the main view gets no back.
        if(new IAMActions(idmPopup,  idmSettings.get("pref_product_version")).back())
            removeIDMPopup();

        return true;
    }


    void setEllipsesItems(String ellipsisMenuJSON){
        Set<String> ellipsisItems = ResultReader.menuItems(ellipsisMenuJSON);
        int ellipsisVisibility;
        // The button is hidden when the JSON yields null or no title matches a menu item. In that
        // case the earlier ellipsisItems are kept.
        if(ellipsisItems == null || !toolbar.validMenuItems(ellipsisItems))
            ellipsisVisibility = View.GONE;
        else {
            ellipsisVisibility = View.VISIBLE;
            toolbar.setEllipsisItems(ellipsisItems);
        }

        toolbar.toggleEllipsisVis(ellipsisVisibility, this);
    }

    void goToLaunchPad() {
        Intent launchPadIntent = new Intent(this, LaunchPad.class);
        startActivity(launchPadIntent);
    }




    /**
     * This method deals with button actions being done from the toolbar
     * specifically with the "ellipsis button" and the "to launch pad button"
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.webview_elipsis:
                toolbar.toggleEllipsisMenu(this);
                break;
            case R.id.webview_to_launchpad:
                goToLaunchPad();
                break;
        }
    }

    @Override
    public void tabChange(String button){
        removeIDMPopup();

        // If the page script handles the tab, nothing is loaded. Otherwise button is resolved
        // relative to the current URL. A null or malformed URL is silently ignored.
        if (InstanceJS.clickTab(button, InstanceSettings.getVersion(this), idm))
            return;
        try {
            URL tabURL = new URL(new URL(idm.getUrl()), button);
            idm.loadUrl(tabURL.toString());
        } catch (MalformedURLException e){
            return;
        }
    }


    /**
     * This method handles the items selected in the ellipsis popup menu
     * (home, logout and refresh).
     *
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_logout:
                iamActions.logout(idmSettings);
                break;
            case R.id.menu_refresh:
                iamActions.refresh();
                break;
            case R.id.menu_home:
                iamActions.home();
                break;
        }
        // Always reports the click as handled, even for an ID that matches no case.
        return true;
    }

    @Override
    public void onResume(){
        super.onResume();
        // The receiver is registered only while the activity is in the foreground.
        hidBroadCastReceiver.startBroadCastReceiver();
    }

    @Override
    public void onPause(){
        super.onPause();
        hidBroadCastReceiver.removeBroadCastReceiver();
    }

    void onPageStart(){
        setPageLoading(true);
        toggleIsLoading(View.VISIBLE);
    }

    void onPageFinished(){
        setPageLoading(false);
        toggleIsLoading(View.INVISIBLE);
    }


    @Override
    public void onReceiveValue(Boolean flag) {
        // Called when fullClear finishes. The flag is ignored, and the load restarts with a null
        // bundle, so storage is not cleared a second time.
        loadIDM(null);
    }



    void toggleIsLoading(int visibility){
        ProgressBar progressBar = findViewById(R.id.progress_spinner);

        // A missing spinner view makes this a no-op.
        if(progressBar == null) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
               progressBar.setVisibility(visibility);
            }
        });

    }


    @Override
    public void onBackPressed(){
        // An open popup takes the back press before the main view does.
        if(backOnPopup())
            return;

        iamActions.back();
    }





    public void closeActiveIDM(){
        // The first call only closes a popup. The activity finishes only when no popup is open.
        if(removeIDMPopup())
            return;
        finish();
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Any permission outside PERMISSION_LIST, or any grant that was refused, returns with no
        // toast. An empty result array passes the loop and shows the toast.
        for(int i = 0; i < permissions.length;i++) {
            if (!HIDDownloadManager.PERMISSION_LIST.contains(permissions[i]) || grantResults[i] != PackageManager.PERMISSION_GRANTED)
                return;
        }

        generateToast(getString(R.string.download_perm_accept));

    }

    private void generateToast(final String message){
        // Empty messages produce no toast.
        if(message.isEmpty())
            return;
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
            }
        });

    }

    void setPageLoading(boolean pageLoading){
        this.pageLoading = pageLoading;
    }

    @Override
    public boolean canScroll(){
        // The swipe layout blocks the refresh gesture while a page is loading.
        return !pageLoading;
    }

}
