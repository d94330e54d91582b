/*
 * Starts the main activity under Robolectric and checks, through its static web view, that the web
 * app's base URL is loaded with JavaScript enabled and a JavaScriptInterface bound under the name
 * "Android".
 */
package com.vellatro.par;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheWebAppWithTheJavaScriptInterface() {
        Robolectric.buildActivity(MainActivity.class).setup();

        ShadowWebView webView = shadowOf(MainActivity.webView);
        assertEquals("https://app.company.example", webView.getLastLoadedUrl());
        assertTrue(webView.getJavascriptInterface("Android") instanceof JavaScriptInterface);
        assertTrue(MainActivity.webView.getSettings().getJavaScriptEnabled());
    }
}
