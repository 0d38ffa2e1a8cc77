// Stand-in for firebase-auth (com.google.firebase.auth.FirebaseUser), which is not served here: the
// signed-in user of the FirebaseAuth stand-in, kept in memory. Its tasks complete at once.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String email;
    private String displayName;
    private boolean emailVerified;

    FirebaseUser(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    void setEmailVerified(boolean emailVerified) {
        this.emailVerified = emailVerified;
    }

    /** The user lives in memory, so it is already up to date. */
    public Task<Void> reload() {
        return Tasks.forResult(null);
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        if (request.getDisplayName() != null) {
            displayName = request.getDisplayName();
        }
        return Tasks.forResult(null);
    }

    /** No mail leaves this stand-in; the address is verified by signing in through an e-mail link. */
    public Task<Void> sendEmailVerification() {
        return Tasks.forResult(null);
    }
}
