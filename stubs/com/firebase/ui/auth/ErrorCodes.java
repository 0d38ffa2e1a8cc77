// Stand-in for FirebaseUI auth (com.firebase.ui.auth.ErrorCodes), which is not served here: the
// error codes an IdpResponse can carry.
package com.firebase.ui.auth;

public final class ErrorCodes {
    public static final int UNKNOWN_ERROR = 0;
    public static final int NO_NETWORK = 1;

    private ErrorCodes() {
    }
}
