/*
 * Launcher (a stand-in for the Android host, not the app's code): starts the app's launcher
 * activity, MainActivity, under Robolectric, plays the web page's call, the reader's swipe and the
 * scanner's result from the values given with -D, and prints what the app shows. Run it as the
 * README says.
 */
package com.vellatro.par;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.client.android.Intents;
import com.obvario.audiojack.device.ReaderDevice;
import com.obvario.audiojack.device.ShadowAudioTrackShorts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioTrackShorts.class)
public class AppLauncher {

    @Test
    public void run() throws Exception {
        AppHost host = new AppHost();
        if (System.getProperty("url") != null) {
            /* The page opens the card scan; the reader in the jack reads a swipe */
            ReaderDevice device = ReaderDevice.plugIn();
            host.plugHeadset();
            host.grantMicrophone();
            host.page().scanCard(System.getProperty("url"));
            ActivityController<ScanCard> scan = host.open(ScanCard.class);
            device.send(new byte[] { 0x59 }, ReaderDevice.aesTrackData(AppHost.readerKey(), 100,
                    System.getProperty("track1", ""), System.getProperty("track2", "")));
            host.run(15000, () -> host.onlyWebView()
                    || host.shown.contains("text: " + AppHost.string(R.string.scan_error)));
            if (!host.onlyWebView()) {
                scan.get().onBackPressed();
                host.run(5000, host::onlyWebView);
            }
        } else if (System.getProperty("qr") != null) {
            /* The page opens the QR scan; the scanner reads the code */
            host.page().scanQR();
            ActivityController<ScanQR> scan = host.open(ScanQR.class);
            shadowOf(scan.get()).receiveResult(shadowOf(scan.get()).getNextStartedActivityForResult().intent,
                    Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, System.getProperty("qr")));
            host.run(0, () -> true);
        }
        host.shown.forEach(System.out::println);
    }
}
