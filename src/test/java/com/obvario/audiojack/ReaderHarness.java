/*
 * Base class for the reader tests. start plugs the device in with a responder that maps each
 * received command to reply payloads, then starts a reader on the application's AudioManager. The
 * @After hook stops whichever reader was started, and next and bytes are shared helpers.
 */
package com.obvario.audiojack;

import android.content.Context;
import android.media.AudioManager;

import com.obvario.audiojack.device.ReaderDevice;
import com.obvario.audiojack.device.ShadowAudioTrackShorts;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/** A started reader with the device's stand-in plugged into the jack; stopped after each test. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioTrackShorts.class)
public abstract class ReaderHarness {

    /**
     * No reply payloads, so the device answers nothing.
     */
    static final byte[][] NO_REPLY = new byte[0][];

    protected AudioJackReader reader;
    protected ReaderDevice device;

    protected AudioJackReader start(Function<byte[], byte[][]> responder) {
        device = ReaderDevice.plugIn(responder);
        reader = new AudioJackReader((AudioManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.AUDIO_SERVICE));
        reader.start();
        return reader;
    }

    protected AudioJackReader start() {
        return start(command -> NO_REPLY);
    }

    @After
    public void stopReader() {
        // Null when a test never called start.
        if (reader != null) {
            reader.stop();
        }
    }

    static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        // Returns null after five seconds, so a missing reply fails an assertion instead of
        // hanging.
        return queue.poll(5, TimeUnit.SECONDS);
    }

    static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps the low 8 bits, so values such as 0xFF need no cast where they are
            // written.
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }
}
