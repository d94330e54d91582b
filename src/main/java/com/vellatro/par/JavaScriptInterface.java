/*
 * Exposes two methods to the web page's JavaScript that open the card-scanning and QR-scanning
 * screens, and scanCard first keeps the page's URL.
 */
package com.vellatro.par;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

public class JavaScriptInterface {

    /**
     * Static, so the value from the latest scanCard call is shared by every instance and can be
     * read without one.
     */
    static String _url;
    private final Context context;

    JavaScriptInterface(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public void scanCard(String url) {
        _url = url;
        context.startActivity(new Intent(context, ScanCard.class));
    }

    @JavascriptInterface
    public void scanQR() {
        context.startActivity(new Intent(context, ScanQR.class));
    }
}
