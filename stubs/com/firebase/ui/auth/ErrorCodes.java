// Stand-in for FirebaseUI auth (com.firebase.ui.auth.ErrorCodes), which is not served here: the
// error code the app checks an IdpResponse for.
package com.firebase.ui.auth;

public final class ErrorCodes {
    public static final int NO_NETWORK = 1;

    private ErrorCodes() {
    }
}
