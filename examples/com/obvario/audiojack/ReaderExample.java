/*
 * The reader library's example: a reader started with the device's stand-in in the jack asks for
 * the firmware version and the status, and prints what its listeners receive. Run it as the
 * README says.
 */
package com.obvario.audiojack;

import android.content.Context;
import android.media.AudioManager;

import com.obvario.audiojack.device.ReaderDevice;
import com.obvario.audiojack.device.ShadowAudioTrackShorts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioTrackShorts.class)
public class ReaderExample {

    @Test
    public void run() throws Exception {
        /* The device in the jack: firmware "FW-1.02", battery level 90, sleep timeout 3 */
        ReaderDevice.plugIn(command -> {
            switch (command[0]) {
            case 0x6F:
                return new byte[][] { "\u0081FW-1.02".getBytes(StandardCharsets.ISO_8859_1) };
            case 0x6E:
                return new byte[][] { { (byte) 0x80, 90, 3 } };
            default:
                return new byte[0][];
            }
        });

        AudioJackReader reader = new AudioJackReader((AudioManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.AUDIO_SERVICE));
        CountDownLatch replies = new CountDownLatch(2);
        reader.setOnFirmwareVersionAvailableListener((r, firmwareVersion) -> {
            System.out.println("firmware version: " + firmwareVersion);
            replies.countDown();
        });
        reader.setOnStatusAvailableListener((r, status) -> {
            System.out.println("battery level: " + status.getBatteryLevel()
                    + ", sleep timeout: " + status.getSleepTimeout());
            replies.countDown();
        });

        reader.start();
        reader.getFirmwareVersion();
        reader.getStatus();
        replies.await(10, TimeUnit.SECONDS);
        reader.stop();
    }
}
