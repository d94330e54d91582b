/*
 * Stand-in for the audio-jack card reader device, which is not rebuilt here. Under Robolectric it
 * plays the device's side of the audio link: it decodes the command frames that AudioJackReader's
 * transmit thread writes to the AudioTrack (left channel, a full sine period for a repeated bit,
 * a half period for a changed one), and it sends the reply frames it is given as the microphone
 * signal that the receive thread reads from the AudioRecord. It holds no answers of its own: the
 * responder that the caller gives it builds each reply from the command received, and send() plays
 * anything else, such as a card swipe. Use it with @Config(shadows = ShadowAudioTrackShorts.class).
 */
package com.obvario.audiojack.device;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;

import com.obvario.audiojack.CRC16;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ReaderDevice implements ShadowAudioTrack.OnAudioDataWrittenListener,
        ShadowAudioRecord.AudioRecordSource {

    private static final short HIGH = 20000;
    private static final short LOW = -20000;
    /** Samples of a bit period, both ways. */
    private static final int BIT = 16;

    private final Function<byte[], byte[][]> responder;
    private final BlockingQueue<byte[]> commands = new LinkedBlockingQueue<>();
    private final ArrayDeque<short[]> signal = new ArrayDeque<>();
    private int signalPos;
    private volatile boolean carrier;

    /* Decoding what the phone sends */
    private long frameCount;
    private int sample3;
    private int lastBit = 1;
    private int bitNumber = -1;
    private int shift;
    private int ones;
    private boolean parityOk;
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();

    private ReaderDevice(Function<byte[], byte[][]> responder) {
        this.responder = responder;
    }

    /**
     * Plugs a device into the jack.
     *
     * @param responder gives the reply payloads for each command payload received (none: an
     *            empty array)
     */
    public static ReaderDevice plugIn(Function<byte[], byte[][]> responder) {
        ReaderDevice device = new ReaderDevice(responder);
        ShadowAudioTrack.addAudioDataListener(device);
        ShadowAudioRecord.setSourceProvider(audioRecord -> device);
        return device;
    }

    /** Plugs in a device that answers nothing by itself. */
    public static ReaderDevice plugIn() {
        return plugIn(command -> new byte[0][]);
    }

    /** Sends frames with these payloads to the phone, as the microphone signal. */
    public void send(byte[]... payloads) {
        for (byte[] payload : payloads) {
            short[] samples = encode(frame(payload));
            synchronized (signal) {
                signal.add(samples);
            }
        }
    }

    /** The next command payload received, or null when none comes in time. */
    public byte[] nextCommand(long timeoutMillis) throws InterruptedException {
        return commands.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /** Whether the reset carrier has been heard on the right channel. */
    public boolean carrierHeard() {
        return carrier;
    }

    /** A frame as the device sends it: '#', the length, the payload, CRC16 low byte first. */
    public static byte[] frame(byte[] payload) {
        byte[] frame = Arrays.copyOf(new byte[] { '#', (byte) ((payload.length + 2) >> 8),
                (byte) (payload.length + 2) }, payload.length + 5);
        System.arraycopy(payload, 0, frame, 3, payload.length);
        CRC16 crc = new CRC16();
        crc.update(frame, 0, payload.length + 3);
        frame[payload.length + 3] = (byte) crc.getValue();
        frame[payload.length + 4] = (byte) (crc.getValue() >> 8);
        return frame;
    }

    /**
     * The payload of an AES track data reply (0x50), as the device builds it from a swipe: track 1
     * (6-bit characters) from byte 0 and track 2 from byte 79, or track 2 from byte 0 when there is
     * no track 1, and the CRC16 of the first 126 bytes in the last two, low byte first; the 128
     * bytes encrypted with the AES key; then a byte left 0, the battery status and the two track
     * lengths.
     */
    public static byte[] aesTrackData(byte[] aesKey, int battery, String track1, String track2)
            throws GeneralSecurityException {
        byte[] plain = new byte[128];
        for (int i = 0; i < track1.length(); i++) {
            plain[i] = (byte) (track1.charAt(i) - 0x20);
        }
        byte[] track2Bytes = track2.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(track2Bytes, 0, plain, track1.isEmpty() ? 0 : 79, track2Bytes.length);
        CRC16 crc = new CRC16();
        crc.update(plain, 0, 126);
        plain[126] = (byte) crc.getValue();
        plain[127] = (byte) (crc.getValue() >> 8);

        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"),
                new IvParameterSpec(new byte[16]));
        byte[] payload = new byte[133];
        payload[0] = 0x50;
        cipher.doFinal(plain, 0, 128, payload, 1);
        payload[130] = (byte) battery;
        payload[131] = (byte) track1.length();
        payload[132] = (byte) track2.length();
        return payload;
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /* The phone's headphone output */

    @Override
    public void onAudioDataWritten(AudioTrack audioTrack, byte[] pcm, AudioFormat format) {
        for (int i = 0; i + 3 < pcm.length; i += 4) {
            int left = (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
            int right = (short) ((pcm[i + 2] & 0xFF) | (pcm[i + 3] << 8));
            if (right != 0) {
                carrier = true;
            }
            int position = (int) (frameCount++ % BIT);
            if (position == 3) {
                sample3 = left;
            } else if (position == 11) {
                if (sample3 == 0 && left == 0) {
                    /* Silence: a frame cut off by it is dropped */
                    lastBit = 1;
                    bitNumber = -1;
                    frame.reset();
                } else {
                    /* A full period repeats the bit, a half period changes it */
                    lastBit = ((sample3 < 0) != (left < 0)) ? lastBit : 1 - lastBit;
                    receiveBit(lastBit);
                }
            }
        }
    }

    private void receiveBit(int bit) {
        if (bitNumber < 0) {
            if (bit == 0) {
                /* Start bit */
                bitNumber = 0;
                shift = 0;
                ones = 0;
            }
        } else if (bitNumber < 8) {
            shift |= bit << bitNumber++;
            ones += bit;
        } else if (bitNumber == 8) {
            parityOk = (bit == (ones & 1));
            bitNumber++;
        } else {
            if (bit == 1 && parityOk) {
                receiveByte(shift);
            }
            bitNumber = -1;
        }
    }

    private void receiveByte(int b) {
        if (frame.size() == 0 && b != '#') {
            return;
        }
        frame.write(b);
        byte[] bytes = frame.toByteArray();
        if (bytes.length < 3) {
            return;
        }
        int length = ((bytes[1] & 0xFF) << 8) | (bytes[2] & 0xFF);
        if (length < 2) {
            frame.reset();
        } else if (bytes.length == 3 + length) {
            frame.reset();
            CRC16 crc = new CRC16();
            crc.update(bytes, 0, bytes.length - 2);
            if ((bytes[bytes.length - 2] & 0xFF) == (crc.getValue() >> 8)
                    && (bytes[bytes.length - 1] & 0xFF) == (crc.getValue() & 0xFF)) {
                byte[] command = Arrays.copyOfRange(bytes, 3, bytes.length - 2);
                commands.add(command);
                send(responder.apply(command));
            }
        }
    }

    /* The phone's microphone input */

    @Override
    public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
        pause(10);
        synchronized (signal) {
            short[] head = signal.peek();
            if (head == null) {
                int count = Math.min(size, 441);
                Arrays.fill(data, offset, offset + count, LOW);
                return count;
            }
            int count = Math.min(size, head.length - signalPos);
            System.arraycopy(head, signalPos, data, offset, count);
            signalPos += count;
            if (signalPos == head.length) {
                signal.poll();
                signalPos = 0;
            }
            return count;
        }
    }

    /**
     * Each byte: idle low, a rising sync edge, a lead-in high, then the data bits LSB first, even
     * parity and a stop bit, each ending in a transition to its own level (with a short excursion
     * where the level stays), then the stop level for one more period.
     */
    private static short[] encode(byte[] bytes) {
        short[] samples = new short[bytes.length * 14 * BIT];
        int pos = 0;
        for (byte b : bytes) {
            int ones = Integer.bitCount(b & 0xFF);
            pos = level(samples, pos, 0, BIT / 2);
            pos = level(samples, pos, 1, BIT);
            int level = 0;
            for (int i = 0; i < 10; i++) {
                int bit = (i < 8) ? (b >> i) & 1 : (i == 8) ? ones & 1 : 1;
                pos = level(samples, pos, level, BIT / 2);
                pos = level(samples, pos, (bit == level) ? 1 - level : level, BIT / 2);
                level = bit;
            }
            pos = level(samples, pos, 1, BIT);
        }
        return Arrays.copyOf(samples, pos);
    }

    private static int level(short[] samples, int pos, int level, int count) {
        Arrays.fill(samples, pos, pos + count, (level == 0) ? LOW : HIGH);
        return pos + count;
    }
}
