// Stand-in for FirebaseUI auth (com.firebase.ui.auth.AuthUI), which is not served here: builds the
// intent for the stand-in sign-in screen (KickoffActivity, in the default FirebaseApp's context as the
// real one) and recognises e-mail sign-in links.
package com.firebase.ui.auth;

import android.content.Intent;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;

import java.util.List;

public class AuthUI {
    static final String EXTRA_EMAIL_LINK = "com.firebase.ui.auth.EMAIL_LINK";
    static final String EXTRA_THEME = "com.firebase.ui.auth.THEME";

    private static AuthUI instance;

    private AuthUI() {
    }

    public static synchronized AuthUI getInstance() {
        if (instance == null) {
            instance = new AuthUI();
        }
        return instance;
    }

    public static boolean canHandleIntent(Intent intent) {
        if (intent == null || intent.getData() == null) {
            return false;
        }
        return FirebaseAuth.getInstance().isSignInWithEmailLink(intent.getData().toString());
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    /** A sign-in way; the stand-in screen offers e-mail only. */
    public static class IdpConfig {
        private IdpConfig() {
        }

        public static class EmailBuilder {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }
    }

    public class SignInIntentBuilder {
        private String emailLink;
        private int theme;

        public SignInIntentBuilder setEmailLink(String emailLink) {
            this.emailLink = emailLink;
            return this;
        }

        public SignInIntentBuilder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        /** The stand-in screen signs in by e-mail whatever is offered. */
        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            return this;
        }

        public Intent build() {
            return new Intent(FirebaseApp.getInstance().getApplicationContext(), KickoffActivity.class)
                    .putExtra(EXTRA_EMAIL_LINK, emailLink)
                    .putExtra(EXTRA_THEME, theme);
        }
    }
}
