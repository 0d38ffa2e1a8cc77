// Stand-in for FirebaseUI auth's sign-in screen (com.firebase.ui.auth.KickoffActivity), which is not
// served here: asks for the e-mail address, signs that user in to the FirebaseAuth stand-in and returns
// RESULT_OK with an IdpResponse. Opened from an e-mail link, it signs the user in with the address
// verified. Back returns RESULT_CANCELED without data.
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public class KickoffActivity extends Activity {
    EditText emailEditText;
    Button signInButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(AuthUI.EXTRA_THEME, 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
        final String emailLink = getIntent().getStringExtra(AuthUI.EXTRA_EMAIL_LINK);

        emailEditText = new EditText(this);
        emailEditText.setHint("E-mail");
        emailEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            emailEditText.setText(user.getEmail());
        }
        signInButton = new Button(this);
        signInButton.setText("Sign in");
        signInButton.setOnClickListener(v -> {
            String email = emailEditText.getText().toString().trim();
            if (email.isEmpty()) {
                emailEditText.setError("E-mail");
                return;
            }
            FirebaseAuth.getInstance().signInWithEmail(email, emailLink != null);
            setResult(RESULT_OK, new Intent());
            finish();
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(emailEditText);
        layout.addView(signInButton);
        setContentView(layout);
    }
}
