/*
 * Entry screen that logs in with the stored server, email and password. If an earlier login
 * succeeded it skips the form and logs in straight away. Otherwise the form saves its fields to
 * APP_PREF, where initService reads them, and then calls login. Success opens MainActivity and
 * closes this screen; a failure brings up the form if it is not already showing.
 */
package com.privalio.gpstracking;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.privalio.gpstracking.APIService.WebService;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

public class LoginActivity extends AppCompatActivity {

    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences("APP_PREF", Context.MODE_PRIVATE);
        // The flag is set only after a successful session, so a returning user sees the form only
        // when that login fails.
        if (preferences.getBoolean("authenticated", false)) {
            login();
            return;
        }
        showForm();
    }

    private void showForm() {
        setContentView(R.layout.activity_login);
        final EditText url = findViewById(R.id.url);
        final EditText email = findViewById(R.id.email);
        final EditText password = findViewById(R.id.password);
        // The password is not refilled; only server and email are shown again.
        url.setText(preferences.getString("url", null));
        email.setText(preferences.getString("email", null));
        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (url.length() == 0 || email.length() == 0 || password.length() == 0) {
                    Toast.makeText(LoginActivity.this, "Preencha servidor, e-mail e senha", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Trailing slashes are stripped because initService appends exactly one, so an
                // entry ending in "//" is stored without them.
                preferences.edit()
                        .putString("url", url.getText().toString().replaceAll("/+$", ""))
                        .putString("email", email.getText().toString())
                        .putString("password", password.getText().toString())
                        .apply();
                login();
            }
        });
    }

    private void login() {
        ((MainApplication) getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                // Marking success here lets the next launch skip the form.
                preferences.edit().putBoolean("authenticated", true).apply();
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                finish();
            }

            @Override
            public boolean onFailure() {
                // On the automatic path no layout was set yet, so the form is built only when its
                // login button is absent; false leaves the error toast to MainApplication.
                if (findViewById(R.id.login) == null) {
                    showForm();
                }
                return false;
            }
        });
    }
}
