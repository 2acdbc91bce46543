package com.beldedex.radio;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * In-app web page opened by openWebPage: the page in a WebView, its title in the bar; back closes it.
 */
public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in code, so this screen needs no layout file.
        WebView webView = new WebView(this);
        // Links open inside the page instead of leaving for a browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        // openWebPage starts this only with a non-empty url; the title extra may be null.
        setTitle(getIntent().getStringExtra("title"));
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
