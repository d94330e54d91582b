/*
 * Runs the card scan screen end to end under Robolectric. A ReaderDevice in the headset jack hears
 * the reader's commands through the AudioTrack shadow and plays swipes into its microphone input.
 * AppHost records what the app shows, in order, as strings in shown such as "web view: <url>" or
 * "text: <string>". Each test opens the screen the way the web page does, acts on it, and compares
 * shown with the expected sequence. After each test, close backs out of a screen left open.
 */
package com.vellatro.par;

import static com.vellatro.par.AppHost.string;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.pm.PackageManager;

import com.obvario.audiojack.device.ReaderDevice;
import com.obvario.audiojack.device.ShadowAudioTrackShorts;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioTrackShorts.class)
public class ScanCardTest {

    /**
     * The URL already has a query string, so results come back appended with '&'.
     */
    private static final String URL = "https://app.company.example/pay?id=7";
    private static final String TRACK1 = "%B4111111111111111^DOE/JOHN^2512101000000000000?";
    private static final String TRACK2 = ";4111111111111111=25121010000000000000?";
    /**
     * START is the web app's first load; EMPTY is the blank page loaded before a result URL.
     */
    private static final String START = "web view: https://app.company.example";
    private static final String EMPTY = "web view: file:///android_asset/empty.html";

    private AppHost host;
    private ReaderDevice device;
    private ActivityController<ScanCard> scan;

    /** The page opens the card scan, with the reader in the jack. */
    private void openScanCard(boolean granted) {
        host = new AppHost();
        // plugIn makes the device the AudioTrack listener and the AudioRecord source before the
        // screen starts the reader.
        device = ReaderDevice.plugIn();
        host.plugHeadset();
        if (granted) {
            host.grantMicrophone();
        }
        host.page().scanCard(URL);
        scan = host.open(ScanCard.class);
    }

    private void swipe(byte[] aesTrackData) {
        // A 0x59 frame goes ahead of the track data, as in SwipeTest, where it fires the
        // notification listener.
        device.send(new byte[] { 0x59 }, aesTrackData);
        // Bounded at 15000, the run stops once only the web view is left or the scan error text
        // has been shown; these are the two ways a swipe ends here.
        host.run(15000, () -> host.onlyWebView() || host.shown.contains("text: " + string(R.string.scan_error)));
    }

    @After
    public void close() {
        // Tests that already closed the screen skip the back press.
        if (host != null && !host.onlyWebView()) {
            scan.get().onBackPressed();
            host.run(5000, host::onlyWebView);
        }
    }

    @Test
    public void swipedCardComesBackToTheWebApp() throws Exception {
        openScanCard(true);
        // With the microphone granted, the reader is not muted once the screen is up.
        assertFalse(ScanCard.mReader.isMute());
        swipe(ReaderDevice.aesTrackData(AppHost.readerKey(), 100, TRACK1, TRACK2));
        // Only track 2 goes back to the page, appended to its URL after the empty page has loaded.
        assertEquals(asList(START, "text: " + string(R.string.currently_scanning),
                "text: " + string(R.string.scan_success), EMPTY,
                "web view: " + URL + "&trackData=;4111111111111111=25121010000000000000?"), host.shown);
    }

    @Test
    public void cardWithoutTrack1ReadsTrack2FromTheStart() throws Exception {
        openScanCard(true);
        // With track 1 empty, the device puts track 2 at byte 0 of the plaintext rather than 79.
        swipe(ReaderDevice.aesTrackData(AppHost.readerKey(), 100, "", ";5500000000000004=2812201?"));
        assertEquals("web view: " + URL + "&trackData=;5500000000000004=2812201?",
                host.shown.get(host.shown.size() - 1));
    }

    @Test
    public void track2ErrorOrAnotherKeyShowsTheScanError() throws Exception {
        openScanCard(true);
        byte[] trackData = ReaderDevice.aesTrackData(AppHost.readerKey(), 100, TRACK1, TRACK2);
        // Payload byte 132 is the track 2 length; 0x82 sets its error bit, so the swipe ends in
        // the scan error with no URL loaded.
        trackData[132] = (byte) 0x82;
        swipe(trackData);
        assertEquals(asList(START, "text: " + string(R.string.currently_scanning),
                "text: " + string(R.string.scan_error)), host.shown);

        host.shown.clear();
        byte[] otherKey = AppHost.readerKey();
        // Flipping the low bit of the first key byte encrypts the swipe under a key the app does
        // not hold, which also ends in the scan error.
        otherKey[0] ^= 1;
        swipe(ReaderDevice.aesTrackData(otherKey, 100, TRACK1, TRACK2));
        assertEquals(asList("text: " + string(R.string.currently_scanning),
                "text: " + string(R.string.scan_error)), host.shown);
    }

    @Test
    public void cancelLoadsEmptyThenSkipsTheScanner() {
        openScanCard(true);
        scan.get().findViewById(R.id.cancel_scanning).performClick();
        assertTrue(host.run(5000, host::onlyWebView));
        // Cancel also goes through the empty page, then reports skipscanner=1 instead of track
        // data.
        assertEquals(asList(START, EMPTY, "web view: " + URL + "&skipscanner=1"), host.shown);
    }

    @Test
    public void backStopsTheReaderAndClosesTheScreen() {
        openScanCard(true);
        scan.get().onBackPressed();
        assertTrue(host.run(5000, host::onlyWebView));
        assertFalse(ScanCard.mReader.sleep());
        // Nothing is loaded after START: backing out sends no result to the page.
        assertEquals(asList(START), host.shown);
    }

    @Test
    public void refusedMicrophoneClosesTheScreenOnTheNextResume() {
        openScanCard(false);
        scan.get().onRequestPermissionsResult(ScanCard.REQUEST_RECORD_AUDIO,
                new String[] { Manifest.permission.RECORD_AUDIO },
                new int[] { PackageManager.PERMISSION_DENIED });
        // A refusal does not close the screen at once; the following onResume does.
        assertFalse(scan.get().isFinishing());
        scan.get().onResume();
        assertTrue(host.run(5000, host::onlyWebView));
    }

    @Test
    public void permissionDialogLeavesTheScreenOpenForTheSwipe() throws Exception {
        openScanCard(false);
        // The screen is paused while the permission dialog is up, and it must not finish because
        // of it.
        scan.pause();
        assertFalse(scan.get().isFinishing());
        host.grantMicrophone();
        scan.get().onRequestPermissionsResult(ScanCard.REQUEST_RECORD_AUDIO,
                new String[] { Manifest.permission.RECORD_AUDIO },
                new int[] { PackageManager.PERMISSION_GRANTED });
        scan.resume();
        swipe(ReaderDevice.aesTrackData(AppHost.readerKey(), 100, TRACK1, TRACK2));
        assertEquals("web view: " + URL + "&trackData=;4111111111111111=25121010000000000000?",
                host.shown.get(host.shown.size() - 1));
    }

    @Test
    @Config(qualifiers = "fr")
    public void scanScreenFollowsTheLanguage() {
        // German as the JVM default and French as the configured qualifier: opening the screen
        // makes French the default too.
        Locale.setDefault(Locale.GERMAN);
        openScanCard(true);
        assertEquals("fr", Locale.getDefault().getLanguage());
        assertEquals("fr", scan.get().getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
