/*
 * Starts the ZXing scanner as soon as the screen is created. When a scan returns, it opens the
 * scanned text in the main web view only if its scheme and authority match an allowed origin; the
 * development origin counts only when MainActivity.development is 1. Any other outcome shows a
 * toast, and every path finishes the screen.
 */
package com.vellatro.par;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class ScanQR extends AppCompatActivity {

    ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scan_qr);

        imageView = (ImageView) findViewById(R.id.imageView);

        // Accepts every barcode format on camera 0, with an empty prompt, no beep and no saved
        // barcode image.
        IntentIntegrator integrator = new IntentIntegrator(this);

        integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        integrator.setPrompt("");
        integrator.setCameraId(0);
        integrator.setBeepEnabled(false);
        integrator.setBarcodeImageEnabled(false);
        integrator.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returns null for requests the integrator did not start; those go to the superclass.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            // Contents are null when the scan is cancelled, which shows the error toast.
            if (scanResult.getContents() != null) {
                Uri uri = Uri.parse(scanResult.getContents());
                String origin = uri.getScheme() + "://" + uri.getEncodedAuthority();
                if (origin.equals("https://app.company.example") || origin.equals("http://nossl.company.example") || (origin.equals("https://dev.company.example") && MainActivity.development == 1)) {
                    MainActivity.webView.post(() -> MainActivity.webView.loadUrl(scanResult.getContents()));
                    finish();
                } else {
                    Toast.makeText(ScanQR.this, R.string.scan_again, Toast.LENGTH_SHORT).show();
                    finish();
                }
            } else {
                Toast.makeText(ScanQR.this, R.string.scan_error, Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
