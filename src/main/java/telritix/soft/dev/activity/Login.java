/*
 * Stands in front of MainActivity: on the first launch it asks for a PIN, stores it and sets the
 * first-run flag to "no"; later launches go straight on. Either way openHome finishes this
 * activity, so Back does not return to it.
 */
package telritix.soft.dev.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.Toast;

import telritix.soft.dev.MainActivity;
import telritix.soft.dev.R;
import telritix.soft.dev.common.PreferenceUtils;

public class Login extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any value other than "no" shows the form, including the default "yes".
        if (PreferenceUtils.getfirsttimescan(this).equals("no")) {
            openHome();
            return;
        }
        setContentView(R.layout.login);
        final EditText pinInput = findViewById(R.id.pinInput);
        findViewById(R.id.loginButton).setOnClickListener(view -> {
            // Surrounding spaces are trimmed, so a PIN of only spaces counts as empty. Nothing
            // here checks the PIN against a server.
            String pin = pinInput.getText().toString().trim();
            if (pin.isEmpty()) {
                Toast.makeText(this, "Please enter your PIN", Toast.LENGTH_SHORT).show();
            } else {
                PreferenceUtils.setscanuname(this, pin);
                PreferenceUtils.setfirsttimescan(this, "no");
                openHome();
            }
        });
    }

    private void openHome() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
