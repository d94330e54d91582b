/*
 * Checks how the QR scan screen handles each answer from the barcode scanner it starts. Addresses
 * on the app's host open in the web view, other codes show a toast asking to scan again, and a
 * cancelled scan shows the scan error. Each call of scan opens a fresh ScanQR from the page and
 * returns the last entry shown.
 */
package com.vellatro.par;

import static com.vellatro.par.AppHost.string;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ScanQRTest {

    private static final String START = "web view: https://app.company.example";

    private final AppHost host = new AppHost();

    /** The page opens the QR scan; the scanner answers; what the app shows then. */
    private String scan(int resultCode, String contents) {
        host.page().scanQR();
        ActivityController<ScanQR> scan = host.open(ScanQR.class);
        // ScanQR must have started CaptureActivity for a result before one can be fed back.
        ShadowActivity.IntentForResult scanner = shadowOf(scan.get()).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scanner.intent.getComponent().getClassName());
        shadowOf(scan.get()).receiveResult(scanner.intent, resultCode,
                new Intent().putExtra(Intents.Scan.RESULT, contents));
        // Runs the host once so that what the result leads to reaches shown.
        host.run(0, () -> true);
        return host.shown.get(host.shown.size() - 1);
    }

    @After
    public void productionBuild() {
        // development is static and one test sets it to 1; resetting it keeps the other tests
        // under the production host rules.
        MainActivity.development = 0;
    }

    @Test
    public void appUrlLoadsInTheWebView() {
        assertEquals("web view: https://app.company.example/invoice/42",
                scan(Activity.RESULT_OK, "https://app.company.example/invoice/42"));
        assertEquals("web view: http://nossl.company.example/a",
                scan(Activity.RESULT_OK, "http://nossl.company.example/a"));
    }

    @Test
    public void otherCodesShowAToast() {
        String scanAgain = "toast: " + string(R.string.scan_again);
        assertEquals(scanAgain, scan(Activity.RESULT_OK, "https://dev.company.example/x"));
        // A host that only begins with the app's host name is refused too.
        assertEquals(scanAgain, scan(Activity.RESULT_OK, "https://app.company.example.evil.example/x"));
        MainActivity.development = 1;
        // With development at 1 the dev host is accepted; plain text still is not.
        assertEquals("web view: https://dev.company.example/x", scan(Activity.RESULT_OK, "https://dev.company.example/x"));
        assertEquals(scanAgain, scan(Activity.RESULT_OK, "hello"));
        assertEquals("toast: " + string(R.string.scan_error), scan(Activity.RESULT_CANCELED, null));
        // Toasts do not load pages, so the first load stays the first entry.
        assertEquals(START, host.shown.get(0));
    }
}
