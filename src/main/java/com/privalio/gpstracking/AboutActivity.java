/*
 * Shows the app name and installed version name in a padded text view built in code, with no
 * layout file.
 */
package com.privalio.gpstracking;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView about = new TextView(this);
        about.setPadding(32, 32, 32, 32);
        // The package lookup can throw NameNotFoundException, in which case only the app name is
        // shown.
        try {
            about.setText(getString(R.string.app_name) + "\nVersão "
                    + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            about.setText(R.string.app_name);
        }
        setContentView(about);
    }
}
