/*
 * Replaces WebViewDatabase.getInstance in Robolectric tests with one in-memory Store per
 * application. getInstance builds a new Store and forgets the last realm whenever the running
 * application differs from the one it served last. Each test therefore starts empty, while calls
 * within one test share the same pairs. Store keys each username and password by host and realm,
 * and it records the realm of the latest set in a static field that tests read through realm().
 */
package com.elteren.app;

import android.content.Context;
import android.webkit.WebViewDatabase;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's HTTP-auth credential store, which Robolectric's WebViewDatabase lacks: it keeps
 * the pairs set for a host and realm, and gives back the realm last set.
 */
@Implements(WebViewDatabase.class)
public class CredentialStore {
    private static Store store;
    private static Object owner;
    private static String realm;

    public static String realm() {
        return realm;
    }

    @Implementation
    protected static WebViewDatabase getInstance(Context context) {
        // Compared by identity: a new test's application is a different object, which resets the
        // store.
        if (owner != RuntimeEnvironment.getApplication()) {
            owner = RuntimeEnvironment.getApplication();
            store = new Store();
            realm = null;
        }
        return store;
    }

    static class Store extends WebViewDatabase {
        private final Map<String, String[]> pairs = new HashMap<>();

        @Override
        public void setHttpAuthUsernamePassword(String host, String realm, String username, String password) {
            // The key is host/realm, so a second set for the same host and realm replaces the
            // first pair.
            pairs.put(host + "/" + realm, new String[]{username, password});
            CredentialStore.realm = realm;
        }

        @Override
        public String[] getHttpAuthUsernamePassword(String host, String realm) {
            return pairs.get(host + "/" + realm);
        }

        @Override
        public boolean hasHttpAuthUsernamePassword() {
            return !pairs.isEmpty();
        }

        @Override
        public void clearHttpAuthUsernamePassword() {
            pairs.clear();
        }

        @Override
        public boolean hasUsernamePassword() {
            return false;
        }

        @Override
        public void clearUsernamePassword() {
        }

        @Override
        public boolean hasFormData() {
            return false;
        }

        @Override
        public void clearFormData() {
        }
    }
}
