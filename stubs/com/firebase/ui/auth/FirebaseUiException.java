// Stand-in for FirebaseUI auth (com.firebase.ui.auth.FirebaseUiException), which is not served here:
// a sign-in failure with one of the ErrorCodes.
package com.firebase.ui.auth;

public class FirebaseUiException extends Exception {
    private final int errorCode;

    public FirebaseUiException(int errorCode) {
        super("Sign-in failed with error code " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
