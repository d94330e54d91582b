/*
 * Runs a card-swipe screen for an audio-jack magnetic stripe reader. onCreate builds the shared
 * reader, sets music volume to maximum and attaches listener objects that receive status, results
 * and track data. While the screen is resumed, a timer resets the reader every 2.5 seconds, and a
 * broadcast receiver mutes or restarts the reader when a headset is plugged in or out. Encrypted
 * track data is decrypted with AES-CBC, checked by the reader and split into track 1 and track 2.
 * Track 2 is then rebuilt as a sentinel-delimited string and passed to the main web view as a URL
 * parameter before the screen closes.
 */
package com.vellatro.par;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.Button;
import android.widget.TextView;

import com.obvario.audiojack.AesTrackData;
import com.obvario.audiojack.AudioJackReader;
import com.obvario.audiojack.Result;
import com.obvario.audiojack.Status;
import com.obvario.audiojack.Track1Data;
import com.obvario.audiojack.Track2Data;
import com.obvario.audiojack.TrackData;

import java.security.GeneralSecurityException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ScanCard extends AppCompatActivity {

    /**
     * The last text and colour flag passed to _SetText; they are static so onResume can redraw
     * them on a fresh instance.
     */
    static String _data;
    static boolean _good;
    /**
     * Parsed by toByteArray only when the configured key text does not give 16 bytes; the parser
     * skips the spaces.
     */
    public static final String DEFAULT_AES_KEY_STRING = "4E 61 74 68 61 6E 2E 4C 69 20 54 65 64 64 79 20";
    public static final int REQUEST_RECORD_AUDIO = 1;
    /**
     * Static and shared by every instance, so onDestroy has to detach this screen's listeners from
     * it.
     */
    public static AudioJackReader mReader;
    public Button cancel_scanning_button;
    public TimerTask timerTask;
    public String mHexString;
    /**
     * Lock for the result and status listeners, which store their value, set a ready flag and call
     * notifyAll under it.
     */
    public final Object mResponseEvent = new Object();
    public boolean mStatusReady;
    public Status mStatus;
    public Result mResult;
    public AudioManager mAudioManager;
    public boolean mResultReady;
    /**
     * A 16-byte buffer used as the AES-128 key; toByteArray fills it in onCreate.
     */
    public byte[] mAesKey = new byte[16];
    /**
     * Once set, the next onResume finishes the screen instead of asking for the permission again.
     */
    public boolean mPermissionDenied;
    /**
     * Stays true while the system permission dialog is showing, so onPause does not finish the
     * screen in that time.
     */
    public boolean mPermissionRequested;
    public Timer timer;
    /**
     * Only the cancel button sets this marker; onDestroy checks it to tell the web view the scan
     * was skipped.
     */
    public String skipscanner = "";
    private final BroadcastReceiver mHeadsetPlugReceiver = new BroadcastReceiver() {
        @SuppressLint("InlinedApi")
        @TargetApi(Build.VERSION_CODES.KITKAT)
        @Override
        public void onReceive(Context context, Intent intent) {
            // Below KitKat every broadcast is ignored, so plug changes neither mute nor restart
            // the reader.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                return;
            }

            String action = intent.getAction();

            assert action != null;
            if (action.equals(AudioManager.ACTION_HEADSET_PLUG)) {
                // The headset broadcast's "state" extra is 1 when plugged in; a missing extra
                // falls back to 0, which counts as unplugged.
                boolean plugged = intent.getIntExtra("state", 0) == 1;

                mReader.setMute(!plugged);
                if (plugged)
                    mReader.start();
            }
        }
    };

    @SuppressLint("FindViewByIdCast")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        assert mAudioManager != null;
        mReader = new AudioJackReader(mAudioManager, true);

        assert mAudioManager != null;
        // The reader needs a loud output signal, so music volume is set to its maximum;
        // InitReaderTimerTask repeats this on every tick.
        int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);

        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioManager.ACTION_HEADSET_PLUG);
        registerReceiver(mHeadsetPlugReceiver, filter);

        // All five listeners are inner classes, so they reach this instance's fields until
        // onDestroy clears them.
        mReader.setOnResultAvailableListener(new OnResultAvailableListener());
        mReader.setOnStatusAvailableListener(new OnStatusAvailableListener());
        mReader.setOnTrackDataNotificationListener(new OnTrackDataNotificationListener());
        mReader.setOnTrackDataAvailableListener(new OnTrackDataAvailableListener());
        mReader.setOnRawDataAvailableListener(new OnRawDataAvailableListener());

        // Falls back to the default key when the configured key does not yield 16 bytes
        if ((toByteArray("TRAVIS_CHECKSUM_KEY", mAesKey) != 16)) {
            // toByteArray writes from index 0 again, so this overwrites the bytes left by the
            // first attempt.
            toByteArray(DEFAULT_AES_KEY_STRING, mAesKey);
        }

        setContentView(R.layout.activity_scan_card);

        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#1a355b")));
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        cancel_scanning_button = (Button) findViewById(R.id.cancel_scanning);
        // Stops the reset timer, clears the web view and marks the skip, so onDestroy can load the
        // page with skipscanner=1.
        cancel_scanning_button.setOnClickListener(view -> {
            timer.cancel();
            timerTask.cancel();

            MainActivity.webView.post(() -> MainActivity.webView.loadUrl("file:///android_asset/empty.html"));

            skipscanner = "skipscanner";
            finish();
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new task and a new timer on every resume, because onPause cancels the timer and a
        // cancelled Timer or TimerTask cannot be scheduled again.
        timerTask = new InitReaderTimerTask();

        timer = new Timer(true);

        // The first run is immediate, then every 2500 ms on a daemon thread; each run maxes the
        // volume and resets the reader.
        timer.scheduleAtFixedRate(timerTask, 0, 2500);

        // Redraws the text saved in the static fields by the last _SetText call.
        _SetText(_good, _data);

        // Below Android M this method does not start the reader itself; only the headset receiver
        // starts it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
                    PackageManager.PERMISSION_GRANTED) {
                if (!mPermissionDenied) {
                    mPermissionRequested = true;
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.RECORD_AUDIO},
                            REQUEST_RECORD_AUDIO);
                } else {
                    // After a denial, coming back to the screen closes it rather than asking
                    // again.
                    finish();
                }
            } else {
                mReader.start();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The permission dialog pauses the screen too: it stays open for the answer.
        if (!mPermissionRequested) {
            finish();
        }
        // Each pause stops the reader and the timer; onResume creates a new timer.
        mReader.stop();
        timer.cancel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (skipscanner.equals("skipscanner")) {
            MainActivity.webView.post(() -> MainActivity.webView.loadUrl(JavaScriptInterface._url + "&skipscanner=1"));
        }

        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(mHeadsetPlugReceiver);
        timer.cancel();
        timerTask.cancel();

        // The static reader outlives this screen: it keeps none of its listeners.
        mReader.setOnResultAvailableListener(null);
        mReader.setOnStatusAvailableListener(null);
        mReader.setOnTrackDataNotificationListener(null);
        mReader.setOnTrackDataAvailableListener(null);
        mReader.setOnRawDataAvailableListener(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == REQUEST_RECORD_AUDIO) {
            // Cleared so the next onPause finishes the screen as usual.
            mPermissionRequested = false;
            // An empty grantResults array, as when the request is interrupted, is treated as a
            // denial.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                mReader.start();
            } else {
                mPermissionDenied = true;
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Stores the values in the static fields first, then posts the view update to the UI thread,
     * so listener and timer threads can call it.
     */
    public void _SetText(final boolean good, final String data) {

        _good = good;
        _data = data;

        final TextView text = (TextView) findViewById(R.id.textView);

        runOnUiThread(() -> {
            assert text != null;
            text.setText(_data);
            // Green marks success or scanning in progress; red marks errors and the cleared state.
            text.setTextColor((good) ? Color.GREEN : Color.RED);
            text.setGravity(Gravity.CENTER);
        });
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Stops the reader and timer, then clears the saved text so the next screen starts blank, and
     * finishes.
     */
    private void goBack() {

        mReader.stop();
        timerTask.cancel();
        timer.cancel();

        _SetText(false, "");
        finish();
    }

    /**
     * Uses an IV of 16 zero bytes and no padding, so the data length must be a multiple of 16;
     * otherwise doFinal throws, and the caller catches that as a scan error.
     */
    private byte[] aesDecrypt(byte[] key, byte[] data)
            throws GeneralSecurityException {

        SecretKeySpec aesKey = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(new byte[16]));
        return cipher.doFinal(data);
    }

    /**
     * Writes each byte as two uppercase hex digits plus a space. For example, byte -1 masks to
     * 255, which becomes "FF ", and 0x0A becomes "a", padded to "0A ". A null array gives an empty
     * string.
     */
    private String toHexString(byte[] data) {

        StringBuilder dataString = new StringBuilder();

        if (data != null) {
            for (byte aData : data) {
                String hex = Integer.toHexString(0xFF & aData);

                if (hex.length() == 1) {
                    hex = "0" + hex;
                }

                dataString.append(hex.toUpperCase(Locale.US)).append(" ");
            }
        }

        return dataString.toString();
    }

    /**
     * Reads hex digits in either case, skips every other character, and pairs digits into bytes
     * high nibble first. It returns the count of complete bytes. For example, "1F a" sets
     * data[0]=0x1F and data[1]=0xA0 but returns 1, because a trailing odd nibble is written but
     * not counted.
     */
    private int toByteArray(String string, byte[] data) {

        int byteCount = 0;
        boolean highNibble = true;
        int length = string.length();

        for (int i = 0; i < length; i++) {
            char c = string.charAt(i);
            int nibble = -1;

            if (c >= '0' && c <= '9') {
                nibble = c - '0';
            } else if (c >= 'A' && c <= 'F') {
                nibble = c - 'A' + 0x0A;
            } else if (c >= 'a' && c <= 'f') {
                nibble = c - 'a' + 0x0a;
            }

            if (nibble >= 0) {
                if (highNibble) {
                    // Assigning the high nibble replaces the old byte, so the target array does
                    // not need clearing first.
                    data[byteCount] = (byte) (nibble << 4);
                } else {
                    data[byteCount] |= (byte) (nibble & 0x0F);
                    byteCount++;
                }

                highNibble = !highNibble;
            }

            // Stops once the array is full, so the next digit cannot index past its end.
            if (byteCount >= data.length) {
                break;
            }
        }

        return byteCount;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(updateBaseContextLocale(base));
    }

    /**
     * Sets the JVM default locale to the stored language, then builds a context with it: through
     * createConfigurationContext on N and above, or by changing the existing resources in place on
     * older versions.
     */
    private Context updateBaseContextLocale(Context context) {
        String language = ChangeLocale.getLanguage(context);
        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return updateResourcesLocale(context, locale);
        }

        return updateResourcesLocaleLegacy(context, locale);
    }

    @TargetApi(Build.VERSION_CODES.N)
    private Context updateResourcesLocale(Context context, Locale locale) {
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);

        return context.createConfigurationContext(configuration);
    }

    @SuppressWarnings("deprecation")
    private Context updateResourcesLocaleLegacy(Context context, Locale locale) {
        Resources resources = context.getResources();

        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        return context;
    }

    /**
     * Runs on the timer's thread, not the UI thread.
     */
    private class InitReaderTimerTask extends TimerTask {
        @Override
        public void run() {

            assert mAudioManager != null;
            int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);

            mReader.reset();
        }
    }

    /**
     * Stores each result under mResponseEvent and wakes any thread waiting on it.
     */
    private class OnResultAvailableListener implements
            AudioJackReader.OnResultAvailableListener {
        @Override
        public void onResultAvailable(AudioJackReader reader, Result result) {
            synchronized (mResponseEvent) {
                mResult = result;
                mResultReady = true;
                mResponseEvent.notifyAll();
            }
        }
    }

    /**
     * Stores each status under mResponseEvent and wakes any thread waiting on it.
     */
    private class OnStatusAvailableListener implements
            AudioJackReader.OnStatusAvailableListener {
        @Override
        public void onStatusAvailable(AudioJackReader reader, Status status) {
            synchronized (mResponseEvent) {
                mStatus = status;
                mStatusReady = true;
                mResponseEvent.notifyAll();
            }
        }
    }

    private class OnTrackDataNotificationListener implements
            AudioJackReader.OnTrackDataNotificationListener {

        private Timer mTimer;

        @Override
        public void onTrackDataNotification(AudioJackReader reader) {
            // Runs when a swipe begins, before the data arrives, and shows the scanning message.
            runOnUiThread(() -> _SetText(true, getResources().getString(R.string.currently_scanning)));
            mTimer = new Timer();
            // The task runs after 5000 ms and only cancels its own timer, which ends that timer's
            // thread.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mTimer.cancel();
                }
            }, 5000);
        }
    }

    private class OnTrackDataAvailableListener implements
            AudioJackReader.OnTrackDataAvailableListener {

        private Track1Data mTrack1Data;
        private Track2Data mTrack2Data;

        @Override
        public void onTrackDataAvailable(AudioJackReader reader, TrackData trackData) {

            // New holders for each swipe, so no fields carry over from the previous card.
            mTrack1Data = new Track1Data();
            mTrack2Data = new Track2Data();

            // A non-zero track 2 error code shows the scan error; error-free data that is not
            // AES-encrypted is ignored.
            if (trackData.getTrack2ErrorCode() != 0) {
                _SetText(false, getResources().getString(R.string.scan_error));
            } else if (trackData instanceof AesTrackData) {
                showAesTrackData((AesTrackData) trackData);
            }
        }

        private void showAesTrackData(AesTrackData aesTrackData) {

            byte[] plainTrackData;

            try {
                plainTrackData = aesDecrypt(mAesKey, aesTrackData.getTrackData());
            } catch (GeneralSecurityException e) {
                _SetText(false, getResources().getString(R.string.scan_error));
                return;
            }

            // The reader checks the decrypted bytes; if the check fails, nothing is parsed.
            if (!mReader.verifyData(plainTrackData)) {
                _SetText(false, getResources().getString(R.string.scan_error));
            } else {

                mTrack1Data.fromByteArray(plainTrackData, 0,
                        aesTrackData.getTrack1Length());

                // Where track 2 starts depends on track 1: it starts at offset 0 when track 1 is
                // empty, otherwise at offset 79.
                if (mTrack1Data.getTrack1String().isEmpty()) {
                    mTrack2Data.fromByteArray(plainTrackData, 0,
                            aesTrackData.getTrack2Length());
                } else {
                    mTrack2Data.fromByteArray(plainTrackData, 79,
                            aesTrackData.getTrack2Length());
                }

                // Joins the track 2 fields between the ';' and '?' sentinels, with '=' between the
                // account number and the rest.
                String trackData = ";" + mTrack2Data.getPrimaryAccountNumber() + "=" + mTrack2Data.getExpirationDate() + mTrack2Data.getServiceCode() + mTrack2Data.getDiscretionaryData() + "?";

                _SetText(true, getResources().getString(R.string.scan_success));

                // Both web view posts run in order on its thread: first the empty page, then the
                // URL with the track data. goBack between them clears the status text and finishes
                // this screen.
                MainActivity.webView.post(() -> MainActivity.webView.loadUrl("file:///android_asset/empty.html"));

                goBack();

                MainActivity.webView.post(() -> MainActivity.webView.loadUrl(JavaScriptInterface._url + "&trackData=" + trackData));
            }
        }
    }

    private class OnRawDataAvailableListener implements
            AudioJackReader.OnRawDataAvailableListener {
        @Override
        public void onRawDataAvailable(AudioJackReader reader, byte[] data) {
            // Builds a hex dump of the raw bytes and labels it with the reader's checksum result.
            mHexString = toHexString(data) +
                    (reader.verifyData(data) ? " (Checksum OK)" : " (Checksum Error)");
        }
    }
}
