/*
 * Fills the screen with a WebView, JavaScript on, that loads the address saved under "url" in the
 * APP_PREF preferences.
 */
package com.privalio.gpstracking;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps followed links inside this view instead of handing them to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getSharedPreferences("APP_PREF", Context.MODE_PRIVATE).getString("url", null));
        setContentView(webView);
    }
}
