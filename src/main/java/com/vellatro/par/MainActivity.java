/*
 * Shows a full-screen WebView with JavaScript on, gives its pages a JavaScriptInterface as the
 * global object named Android, and loads one of two fixed addresses chosen by the development
 * flag.
 */
package com.vellatro.par;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainActivity extends AppCompatActivity {

    /**
     * Static, so other classes can reach the page's WebView; each onCreate replaces it with a new
     * one.
     */
    public static WebView webView;
    /**
     * At 1 the development address is loaded; any other value loads the production one.
     */
    public static int development = 0;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(this);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JavaScriptInterface(this), "Android");
        setContentView(webView);

        webView.loadUrl((development == 1) ? "https://dev.company.example" : "https://app.company.example");
    }
}
