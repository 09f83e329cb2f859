/*
 * Exercises the IDM portal screen in Robolectric, with CredentialStore shadowing WebViewDatabase.
 * Most tests call open, which stores a profile that points at NO_SERVER with a given product
 * version and then builds the activity. The helpers then read what the WebView was told to load,
 * the page bridge registered under JavaScriptInterface.JS_INTERFACE_NAME, and the next started
 * screen. The product version decides which start page, scripts and tab behaviour the screen uses,
 * so tests for 110100 expect different results from tests for older versions. Only
 * newerServerVersionIsStoredAndReloads talks to an IamServer; the other tests call the bridge, the
 * WebView clients and the receivers directly.
 */
package com.elteren.app.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.Pair;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;

import com.elteren.app.CredentialStore;
import com.elteren.app.Host;
import com.elteren.app.R;
import com.elteren.app.activities.idm.IDM;
import com.elteren.app.activities.idm.JavaScriptInterface;
import com.elteren.app.activities.launchpad.LaunchPad;
import com.elteren.app.util.settings.InstanceSettings;
import com.google.android.material.tabs.TabLayout;

import iamserver.IamServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The portal, its toolbar, tabs, page bridge, quick action and downloads. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CredentialStore.class)
public class IdmTest {
    /**
     * The start URL loaded for a 110100 profile of user alice; version 90000 loads psf.exe
     * instead, as the first test checks.
     */
    private static final String PORTAL = Host.NO_SERVER + "/index-mobileapp.html?LANG=en_US&userid=alice";

    /**
     * Set by open, or directly in newerServerVersionIsStoredAndReloads, and read by the helpers
     * below; JUnit creates a new test instance for each test, so these fields never carry over.
     */
    private IDM idm;
    private WebView web;

    /**
     * The profile is stored before the activity is built, because the start URL loaded during
     * setup comes from the stored profile.
     */
    private IDM open(String version, Intent intent) {
        Host.createProfile("work", version, Host.NO_SERVER);
        idm = Robolectric.buildActivity(IDM.class, intent).setup().get();
        web = idm.findViewById(R.id.web_view);
        return idm;
    }

    /**
     * The last URL passed to loadUrl, including javascript: URLs, so back, refresh and home
     * actions show up here too.
     */
    private String loaded() {
        return shadowOf(web).getLastLoadedUrl();
    }

    private JavaScriptInterface page() {
        return (JavaScriptInterface) shadowOf(web).getJavascriptInterface(JavaScriptInterface.JS_INTERFACE_NAME);
    }

    /**
     * getNextStartedActivity consumes the intent, so a second call returns the one started after
     * it.
     */
    private String next() {
        return shadowOf(idm).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void portalLoadsTheStartUrlWithStoredCredentials() {
        open("110100", new Intent());
        assertEquals(PORTAL, loaded());
        // The stored pair is username idm/work, the profile's pref_regid, and password sig:alice,
        // which is pref_sig and pref_username joined by a colon; it is stored under the realm the
        // screen set last.
        assertArrayEquals(new String[]{"idm/work", "sig:alice"},
                WebViewDatabase.getInstance(idm).getHttpAuthUsernamePassword("127.0.0.1", CredentialStore.realm()));
        assertFalse(shadowOf(web).wasClearHistoryCalled());
        // A second open with version 90000 loads the older start page, psf.exe.
        assertEquals(Host.NO_SERVER + "/psf.exe?LANG=en_US&userid=alice",
                shadowOf(open("90000", new Intent()).<WebView>findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void reloadClearsStorageFirst() {
        // A credential stored before the activity exists has to be gone once a reload intent has
        // been handled.
        WebViewDatabase.getInstance(RuntimeEnvironment.getApplication())
                .setHttpAuthUsernamePassword("old.example", "old", "old", "old");
        // With the reload extra, the screen clears its history and the credential store before it
        // loads the portal again.
        open("110100", new Intent().putExtra("reload", true));
        assertTrue(shadowOf(web).wasClearHistoryCalled());
        assertNull(WebViewDatabase.getInstance(idm).getHttpAuthUsernamePassword("old.example", "old"));
        assertEquals(PORTAL, loaded());
    }

    @Test
    public void newerServerVersionIsStoredAndReloads() throws Exception {
        IamServer server = new IamServer(0, "110100");
        try {
            Host.register(server, "alice", "work");
            // The stored version is set below the server's 110100, so the screen has to fetch the
            // newer version and then load the start page from the server's URL.
            InstanceSettings.setVersion(RuntimeEnvironment.getApplication(), "100000");
            idm = Robolectric.buildActivity(IDM.class).setup().get();
            web = idm.findViewById(R.id.web_view);
            // Polls until the server's version is stored; waitFor fails after 15 seconds.
            Host.waitFor(() -> InstanceSettings.getVersion(idm) == 110100);
            assertEquals(server.url() + "idm/index-mobileapp.html?LANG=en_US&userid=alice", loaded());
        } finally {
            server.stop();
        }
    }

    @Test
    public void backClosesThePopupOverThePortalThenRunsThePageScript() {
        open("110100", new Intent());
        // onCreateWindow returns the new WebView through this transport, which travels as the
        // message's object.
        WebView.WebViewTransport transport = web.new WebViewTransport();
        Message window = Message.obtain(new Handler(Looper.getMainLooper()), 1, transport);
        // A window opened from an edit field has no link text to carry the popup mark.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.EDIT_TEXT_TYPE, null));
        // With an edit-field hit, the window is refused (false) and no popup is made.
        assertFalse(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, window));
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
        // With an unknown-type hit, the window is accepted and the popup WebView is added to the
        // activity's content view.
        assertTrue(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, window));
        WebView popup = transport.getWebView();
        assertEquals(idm.findViewById(android.R.id.content), popup.getParent());

        // The first back press sends goBack to the popup's page and leaves the portal's URL
        // unchanged; after idling, the popup is removed and the portal shows again.
        idm.onBackPressed();
        assertEquals("javascript:angular.mobileAppInterface.actions.goBack()", shadowOf(popup).getLastLoadedUrl());
        assertEquals(PORTAL, loaded());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(popup.getParent());
        assertTrue(web.isShown());

        // With no popup left, back runs goBack in the portal itself, and the activity does not
        // finish.
        idm.onBackPressed();
        assertEquals("javascript:angular.mobileAppInterface.actions.goBack()", loaded());
        assertFalse(idm.isFinishing());
    }

    @Test
    public void menuRunsTheScriptsOfTheVersion() {
        open("110100", new Intent());
        View ellipsis = idm.findViewById(R.id.webview_elipsis);
        // The overflow button stays hidden until the page enables menu options.
        assertEquals(View.GONE, ellipsis.getVisibility());
        page().enableMenuOptions("{\"ACTIONS\": [\"Logout\", \"Refresh\"]}");
        assertEquals(View.VISIBLE, ellipsis.getVisibility());

        // A separately inflated menu supplies the items that are passed straight to
        // onMenuItemClick, without showing a popup.
        PopupMenu menu = new PopupMenu(idm, ellipsis);
        menu.inflate(R.menu.webview_menu);
        idm.onMenuItemClick(menu.getMenu().findItem(R.id.menu_logout));
        // Logout goes through evaluateJavascript, while refresh and home below go through loadUrl,
        // so each is read from a different shadow getter.
        assertEquals("javascript:angular.mobileAppInterface.actions.logout()",
                shadowOf(web).getLastEvaluatedJavascript());
        idm.onMenuItemClick(menu.getMenu().findItem(R.id.menu_refresh));
        assertEquals("javascript:angular.mobileAppInterface.actions.refresh()", loaded());
        idm.onMenuItemClick(menu.getMenu().findItem(R.id.menu_home));
        assertEquals("javascript:angular.mobileAppInterface.actions.home()", loaded());

        idm.findViewById(R.id.webview_to_launchpad).performClick();
        assertEquals(LaunchPad.class.getName(), next());
    }

    @Test
    public void pageTabsFillTheTabBarAndClickTheMenuItem() {
        open("110100", new Intent());
        // Two tabs come from the page; the test does not fix which one is selected first, so the
        // subtitle may be either label.
        page().getMenuOptions("[{\"text\":\"Users\",\"url\":\"users\"},{\"text\":\"Roles\",\"url\":\"roles\"}]");
        TabLayout tabs = idm.findViewById(R.id.web_view_tab_bar);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(2, tabs.getTabCount());
        CharSequence subtitle = ((Toolbar) idm.findViewById(R.id.webview_toolbar)).getSubtitle();
        assertTrue("Users".contentEquals(subtitle) || "Roles".contentEquals(subtitle));

        // 1 minus the selected position picks the unselected tab: position 0 gives tab 1, and
        // position 1 gives tab 0.
        TabLayout.Tab other = tabs.getTabAt(1 - tabs.getSelectedTabPosition());
        other.select();
        // For version 110100, selecting a tab loads a URL that names the tab's tag in a
        // data-menuitem attribute instead of the tab's own URL.
        assertTrue(loaded().contains("data-menuitem=\"" + other.getTag() + "\""));
    }

    @Test
    public void tabsOfOlderVersionsLoadTheTabUrl() {
        open("100100", new Intent());
        page().getMenuOptions("[{\"text\":\"Users\",\"url\":\"users\"},{\"text\":\"Roles\",\"url\":\"roles\"}]");
        TabLayout tabs = idm.findViewById(R.id.web_view_tab_bar);
        TabLayout.Tab other = tabs.getTabAt(1 - tabs.getSelectedTabPosition());
        other.select();
        // For version 100100, the tab's URL is loaded under the server address instead, for
        // example NO_SERVER/roles.
        assertEquals(Host.NO_SERVER + "/" + other.getTag(), loaded());
    }

    @Test
    public void pageBridgeActs() {
        open("110100", new Intent());
        // Each bridge method is called directly on the registered interface object, the way the
        // page's script would call it.
        page().copyText("123-456");
        ClipboardManager clipboard = (ClipboardManager) idm.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("123-456", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // goToURI reads JSON with mime and address fields and starts a view intent that carries
        // both.
        page().goToURI("{\"mime\": \"text/plain\", \"address\": \"content://other.app/notes\"}");
        Intent view = shadowOf(idm).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("content://other.app/notes"), view.getData());
        assertEquals("text/plain", view.getType());

        // VER is stored as the numeric product version, 120000 here.
        page().updateVersion("{\"VER\": \"120000\"}");
        assertEquals(120000, InstanceSettings.getVersion(idm));
        // Activation counts as successful only if the page text contains the success string; any
        // other page clears the flag.
        page().checkActivationSuccess("<p>" + idm.getString(R.string.settings_activation_success_post_1002) + "</p>");
        assertTrue(InstanceSettings.isActivated(idm));
        page().checkActivationSuccess("<p>Error</p>");
        assertFalse(InstanceSettings.isActivated(idm));

        // The spinner changes happen only after the looper is idled, so it is idled before each
        // check.
        page().onPageStart();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, idm.findViewById(R.id.progress_spinner).getVisibility());
        page().onPageFinished();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, idm.findViewById(R.id.progress_spinner).getVisibility());

        page().goToLaunchpad();
        assertEquals(LaunchPad.class.getName(), next());
        // sendClose finishes the activity.
        page().sendClose();
        assertTrue(idm.isFinishing());
    }

    @Test
    public void quickActionSpellsTheDataOut() throws Exception {
        open("110100", new Intent());
        View button = idm.findViewById(R.id.quick_action_button);
        // The ANDROID_TTS action makes the quick action button visible so that it can speak the
        // DATA value A-B.
        page().setQuickAction("{\"ACTION\": \"ANDROID_TTS\", \"DATA\": \"A-B\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // waitFor idles the looper until a speech engine has been created.
        Host.waitFor(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        TextToSpeech.OnInitListener helper = shadowOf(engine).getOnInitListener();
        // The engine reports ready once the helper holds it, as a bound engine does.
        Field held = helper.getClass().getDeclaredField("engine");
        // engine is a private field of the init listener; reading it by reflection shows when the
        // listener holds the engine.
        held.setAccessible(true);
        Host.waitFor(() -> {
            try {
                return held.get(helper) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        // A bound engine calls onInit on the main thread, which must not wait: the letters follow
        // a second apart.
        helper.onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        // A-B is spelled one letter at a time: A is spoken at once, B only after about a second of
        // looper time, and the dash is never spoken.
        assertEquals(List.of("A"), shadowOf(engine).getSpokenTextList());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of("A", "B"), shadowOf(engine).getSpokenTextList());

        // The next tap's engine replaces this one, which is shut down.
        button.performClick();
        // Waits until the next tap has created a new engine, after which the old one must be shut
        // down.
        Host.waitFor(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != engine);
        assertTrue(shadowOf(engine).isShutdown());
    }

    @Test
    public void vCardDownloadAsksForStorageThenEnqueuesAndOpensTheFile() throws Exception {
        open("110100", new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        DownloadManager downloads = (DownloadManager) idm.getSystemService(Context.DOWNLOAD_SERVICE);
        String own = Host.NO_SERVER + "/cgi/card.vcf";
        // Without storage permission, the first vCard download only asks for it and queues
        // nothing.
        shadowOf(web).getDownloadListener().onDownloadStart(own, "", "", "text/vcard", 10);
        assertEquals(0, shadowOf(downloads).getRequestCount());
        assertTrue(List.of(shadowOf(idm).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_CONTACTS);
        // With the permissions granted, a download from the portal's host and one from another
        // host are both queued.
        shadowOf(web).getDownloadListener().onDownloadStart(own, "", "", "text/vcard", 10);
        shadowOf(web).getDownloadListener().onDownloadStart("https://cards.example.org/card.vcf", "", "", "text/vcard", 10);
        assertEquals(2, shadowOf(downloads).getRequestCount());
        // Only the download from the portal's host carries an Authorization header; the download
        // from the other host carries no headers.
        assertEquals(List.of("Authorization"), headers(downloads, 0));
        assertEquals(List.of(), headers(downloads, 1));

        File dir = new File(Environment.getExternalStorageDirectory(), idm.getString(R.string.external_storage_dir));
        // The card is written where the download lands, so the completion handler has a file to
        // open.
        Files.writeString(new File(dir, "vcard.vcf").toPath(), "BEGIN:VCARD\nEND:VCARD\n");
        // Delivered as a device does to a receiver that an activity registered: with the activity.
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Every receiver registered for download completion is called.
        for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(complete)) {
            receiver.onReceive(idm, complete);
        }
        Intent view = shadowOf(idm).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The card is opened as a content URI from the file provider, not as a file path.
        assertEquals("content", view.getData().getScheme());
        assertEquals("com.elteren.app.FileProvider", view.getData().getAuthority());
        assertEquals("text/vcard", view.getType());

        // The download manager writes no file that exists, so the next card's download removes it.
        new File(dir, "vcard.vcf").setLastModified(System.currentTimeMillis() - 10000);
        shadowOf(web).getDownloadListener().onDownloadStart(own, "", "", "text/vcard", 10);
        assertEquals(3, shadowOf(downloads).getRequestCount());
        assertFalse(new File(dir, "vcard.vcf").exists());
    }

    /**
     * Collects the header names of the download request at index, in the order the request holds
     * them.
     */
    private static List<String> headers(DownloadManager downloads, int index) {
        List<String> names = new ArrayList<>();
        for (Pair<String, String> header : shadowOf(shadowOf(downloads).getRequest(index)).getRequestHeaders()) {
            names.add(header.first);
        }
        return names;
    }

    @Test
    public void webViewGuards() {
        open("110100", new Intent());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A URL ending in .vfc is taken over by the client (true), while an ordinary page loads
        // normally (false) as long as a network is connected.
        assertTrue(client.shouldOverrideUrlLoading(web, Host.NO_SERVER + "/card.vfc"));
        assertFalse(client.shouldOverrideUrlLoading(web, Host.NO_SERVER + "/page.html"));
        ConnectivityManager connectivity = (ConnectivityManager) idm.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, any page load is taken over and the connection-failure toast is
        // shown.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertTrue(client.shouldOverrideUrlLoading(web, Host.NO_SERVER + "/page.html"));
        assertEquals(idm.getString(R.string.webview_connection_failure_toast), ShadowToast.getTextOfLatestToast());

        List<String> answers = new ArrayList<>();
        SslErrorHandler ssl = new SslErrorHandler() {
            @Override
            public void cancel() {
                answers.add("ssl cancel");
            }
        };
        // An untrusted-certificate error is answered with cancel, not proceed.
        client.onReceivedSslError(web, ssl, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, PORTAL));
        HttpAuthHandler auth = new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                answers.add(username + " " + password);
            }

            @Override
            public void cancel() {
                answers.add("auth cancel");
            }
        };
        // Four requests in a row for the stored host: the first two get the stored pair and the
        // next two are cancelled, as the expected list below shows.
        for (int i = 0; i < 4; i++) {
            client.onReceivedHttpAuthRequest(web, auth, "127.0.0.1", CredentialStore.realm());
        }
        // A finished page starts the count again; a host with nothing stored is cancelled.
        client.onPageFinished(web, PORTAL);
        client.onReceivedHttpAuthRequest(web, auth, "other.example", CredentialStore.realm());
        client.onReceivedHttpAuthRequest(web, auth, "127.0.0.1", CredentialStore.realm());
        assertEquals(List.of("ssl cancel", "idm/work sig:alice", "idm/work sig:alice", "auth cancel", "auth cancel",
                "auth cancel", "idm/work sig:alice"), answers);

        // The error description is shown as a toast once the looper has been idled.
        client.onReceivedError(web, -2, "Host lookup failed", PORTAL);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Host lookup failed", ShadowToast.getTextOfLatestToast());
    }
}
