// Stand-in for firebase-auth (com.google.firebase.auth.FirebaseAuth), which is not served here: a plain
// sign-in that keeps the signed-in user in memory, so the profile and e-mail link code runs without
// Google's servers. The FirebaseUI stand-in (com.firebase.ui.auth.KickoffActivity) signs users in.
package com.google.firebase.auth;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static FirebaseAuth instance;

    private FirebaseUser currentUser;
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Like the real one, a new listener is told the current state straight after (on the main thread). */
    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        mainHandler.post(() -> listener.onAuthStateChanged(this));
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    /** True for a sign-in link: mode=signIn with an oobCode, given directly or inside a "link" parameter. */
    public boolean isSignInWithEmailLink(String link) {
        Uri uri = Uri.parse(link);
        String inner = uri.getQueryParameter("link");
        if (inner != null) {
            uri = Uri.parse(inner);
        }
        return "signIn".equals(uri.getQueryParameter("mode")) && uri.getQueryParameter("oobCode") != null;
    }

    /**
     * Signs in the user with this e-mail, keeping the one already signed in when the address is the
     * same. A sign-in through an e-mail link proves the address, so it marks it verified.
     */
    public FirebaseUser signInWithEmail(String email, boolean fromEmailLink) {
        if (currentUser == null || !email.equals(currentUser.getEmail())) {
            currentUser = new FirebaseUser(email);
        }
        if (fromEmailLink) {
            currentUser.setEmailVerified(true);
        }
        for (AuthStateListener listener : new ArrayList<>(listeners)) {
            mainHandler.post(() -> listener.onAuthStateChanged(this));
        }
        return currentUser;
    }
}
