// Stand-in for FirebaseUI auth (com.firebase.ui.auth.IdpResponse), which is not served here: the
// result KickoffActivity hands back. The stand-in sign-in does not fail, so it carries no error.
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {
    private IdpResponse() {
    }

    /** Null when the sign-in screen was left without an answer (e.g. back pressed). */
    public static IdpResponse fromResultIntent(Intent resultIntent) {
        return resultIntent == null ? null : new IdpResponse();
    }

    public FirebaseUiException getError() {
        return null;
    }
}
