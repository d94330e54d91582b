package com.obvario.audiojack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.obvario.audiojack.device.ReaderDevice;
import com.obvario.audiojack.device.ShadowAudioTrackShorts;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioTrackShorts.class)
public class ReaderCommandsTest {

    private AudioJackReader reader;

    private AudioJackReader startReader() {
        AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.AUDIO_SERVICE);
        reader = new AudioJackReader(audioManager);
        reader.start();
        return reader;
    }

    @After
    public void stopReader() {
        if (reader != null) {
            reader.stop();
        }
    }

    @Test
    public void getStatusReachesTheListener() throws Exception {
        ReaderDevice device = ReaderDevice.plugIn(command -> command[0] == 0x6E
                ? new byte[][] { { (byte) 0x80, 0x5A, 0x03 } } : new byte[0][]);
        startReader();
        AtomicReference<Status> status = new AtomicReference<>();
        CountDownLatch latch = new CountDownLatch(1);
        reader.setOnStatusAvailableListener((r, s) -> {
            status.set(s);
            latch.countDown();
        });

        assertTrue(reader.getStatus());

        assertArrayEquals(new byte[] { 0x6E }, device.nextCommand(5000));
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        assertEquals(0x5A, status.get().getBatteryLevel());
        assertEquals(3, status.get().getSleepTimeout());
    }
}
