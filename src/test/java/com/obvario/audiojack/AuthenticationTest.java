/*
 * Tests the reader's authentication and the configuration commands that follow it, against a
 * simulated device that answers each command by its code. The holding device encrypts the reader
 * key and the phone's random key under its master key, and keeps that random key in a shared
 * field. With it and the reader key the test rebuilds the session key, decrypts each configuration
 * command the reader sends and compares it with the expected plaintext.
 */
package com.obvario.audiojack;

import static com.obvario.audiojack.ReaderCommandsTest.concat;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AuthenticationTest extends ReaderHarness {

    private static final byte[] MASTER_KEY = bytes(0x41, 0x43, 0x52, 0x30, 0x31, 0x32, 0x33, 0x34,
            0x35, 0x36, 0x37, 0x38, 0x39, 0x30, 0x31, 0x32);
    private static final byte[] READER_KEY = bytes(0x10, 0x21, 0x32, 0x43, 0x54, 0x65, 0x76, 0x87,
            0x98, 0xA9, 0xBA, 0xCB, 0xDC, 0xED, 0xFE, 0x0F);

    /** The phone's random key, as the device read it from the exchange. */
    private volatile byte[] random;

    /**
     * AES in CBC mode with an all-zero IV and no padding: data must be a whole number of 16-byte
     * blocks, or Cipher throws. The mode argument chooses encryption or decryption.
     */
    static byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return cipher.doFinal(data);
    }

    /** A device holding this master key: it answers the challenge and the exchange. */
    private Function<byte[], byte[][]> holding(byte[] masterKey) {
        return command -> {
            try {
                switch (command[0]) {
                case 0x70:
                    // The challenge reply: code 0x92, then the reader key encrypted under this
                    // device's master key.
                    return new byte[][] { concat(bytes(0x92), aes(Cipher.ENCRYPT_MODE, masterKey, READER_KEY)) };
                case 0x71:
                    // Keeps the first 16 bytes of the AES result over command bytes 1 to 32 as the
                    // phone's random key, so the test can rebuild the session key later.
                    random = Arrays.copyOf(aes(Cipher.ENCRYPT_MODE, masterKey,
                            Arrays.copyOfRange(command, 1, 33)), 16);
                    // Answers with 0x93 and that random key encrypted under the master key.
                    return new byte[][] { concat(bytes(0x93), aes(Cipher.ENCRYPT_MODE, masterKey, random)) };
                default:
                    // Any other command gets no reply.
                    return NO_REPLY;
                }
            } catch (Exception e) {
                // The lambda can't throw the checked exceptions of aes, so each is rethrown
                // wrapped.
                throw new IllegalStateException(e);
            }
        };
    }

    /**
     * Returns the error code passed to the callback. If none comes within 10 seconds, poll returns
     * null and unboxing it to int throws NullPointerException, failing the test.
     */
    private int authenticate(byte[] masterKey) throws Exception {
        BlockingQueue<Integer> errors = new LinkedBlockingQueue<>();
        reader.authenticate(masterKey, (r, error) -> errors.add(error));
        return errors.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void authenticateWithTheReadersMasterKeySucceeds() throws Exception {
        start(holding(MASTER_KEY));
        assertEquals(AudioJackReader.AUTH_ERROR_SUCCESS, authenticate(MASTER_KEY));
    }

    @Test
    public void authenticationFailsOnAnotherKeyAResultReplyOrNoReply() throws Exception {
        // The device holds a different master key from the one the phone uses, so the exchange
        // fails rather than times out.
        start(holding(READER_KEY));
        assertEquals(AudioJackReader.AUTH_ERROR_FAILURE, authenticate(MASTER_KEY));
        // Stopped before start is called again with another device.
        reader.stop();

        // A device that answers every command with a 0x82 result carrying
        // ERROR_VERIFICATION_FAILED.
        start(command -> new byte[][] { bytes(0x82, Result.ERROR_VERIFICATION_FAILED) });
        assertEquals(AudioJackReader.AUTH_ERROR_FAILURE, authenticate(MASTER_KEY));
        reader.stop();

        // A device that never replies, so the reader reports a timeout, not a failure.
        start();
        assertEquals(AudioJackReader.AUTH_ERROR_TIMEOUT, authenticate(MASTER_KEY));
    }

    @Test
    public void configurationGoesOutEncryptedWithTheSessionKey() throws Exception {
        start(holding(MASTER_KEY));
        assertEquals(AudioJackReader.AUTH_ERROR_SUCCESS, authenticate(MASTER_KEY));
        // The first 8 bytes of the phone's random key followed by the first 8 bytes of the reader
        // key.
        byte[] sessionKey = concat(Arrays.copyOf(random, 8), Arrays.copyOf(READER_KEY, 8));
        // Drops the challenge and exchange commands, so the next command read is the first
        // configuration command.
        device.nextCommand(5000);
        device.nextCommand(5000);
        // A new key that differs from the reader key only in its first byte.
        byte[] newKey = Arrays.copyOfRange(READER_KEY, 0, 16);
        newKey[0] = 0x55;
        // The expected check value: a block of 16 zero bytes encrypted under the new key.
        byte[] check = aes(Cipher.ENCRYPT_MODE, newKey, new byte[16]);

        assertTrue(reader.setMasterKey(newKey));
        // Command bytes 1 to 32 decrypt to the new key followed by its check value, two AES
        // blocks.
        assertArrayEquals(concat(newKey, check), received(0x72, sessionKey, 1, 33));
        assertTrue(reader.setAesKey(newKey));
        assertArrayEquals(concat(newKey, check), received(0x73, sessionKey, 1, 33));

        byte[] customId = bytes('C', 'U', 'S', 'T', 'O', 'M', '-', '0', '0', '1');
        CRC16 crc = new CRC16();
        crc.update(customId);
        // The custom ID goes out as its 10 bytes, its CRC-16 high byte then low byte, and four
        // zero bytes, filling one 16-byte block.
        assertTrue(reader.setCustomId(customId));
        assertArrayEquals(concat(customId, bytes((int) (crc.getValue() >> 8), (int) crc.getValue(), 0, 0, 0, 0)),
                received(0x74, sessionKey, 1, 17));

        assertTrue(reader.setDukptOption(true));
        assertArrayEquals(bytes(0x00, 0x31, 0x24, 0x10, 0xF4, 0x59, 0xA6, 0x7E, 0, 0, 0, 0, 0, 0, 0, 0),
                received(0x75, sessionKey, 1, 17));

        byte[] iksn = bytes(0xFF, 0xFF, 0x98, 0x76, 0x54, 0x32, 0x10, 0xE0, 0x00, 0x00);
        crc.reset();
        crc.update(iksn);
        assertTrue(reader.initializeDukpt(iksn, newKey));
        // One command carries three blocks: bytes 1 to 16 hold the initial KSN, its CRC and four
        // zero bytes, and bytes 17 to 48 the key and its check value.
        byte[] command = device.nextCommand(5000);
        // Compared without masking, since 0x76 is positive as a signed byte; received masks the
        // code, which 0xFB needs.
        assertEquals(0x76, command[0]);
        assertArrayEquals(concat(iksn, bytes((int) (crc.getValue() >> 8), (int) crc.getValue(), 0, 0, 0, 0)),
                aes(Cipher.DECRYPT_MODE, sessionKey, Arrays.copyOfRange(command, 1, 17)));
        assertArrayEquals(concat(newKey, check),
                aes(Cipher.DECRYPT_MODE, sessionKey, Arrays.copyOfRange(command, 17, 49)));

        // The two track-2 options are combined as bits in one request.
        assertTrue(reader.setTrackDataOption(AudioJackReader.TRACK_DATA_OPTION_ENCRYPTED_TRACK2
                | AudioJackReader.TRACK_DATA_OPTION_MASKED_TRACK2));
        assertArrayEquals(bytes(0x00, 0x5A, 0x00, 0x5A, 0xF4, 0x86, 0x3B, 0x87, 0, 0, 0, 0, 0, 0, 0, 0),
                received(0xFB, sessionKey, 1, 17));
    }

    @Test
    public void getRepliesReachTheirListeners() throws Exception {
        byte[] customId = bytes('C', 'U', 'S', 'T', 'O', 'M', '-', '0', '0', '1');
        byte[] deviceId = bytes(0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08);
        start(command -> {
            // Masked to 0 to 255, since 0xFC is negative as a Java byte and would otherwise match
            // no case.
            switch (command[0] & 0xFF) {
            case 0x6B:
                return new byte[][] { concat(bytes(0x90), customId) };
            case 0x77:
                return new byte[][] { concat(bytes(0x94), deviceId) };
            case 0x6A:
                return new byte[][] { bytes(0x91, 0x01) };
            case 0xFC:
                return new byte[][] { bytes(0x95, 0x5A, 0x00, 0x5A, 0x00) };
            default:
                return NO_REPLY;
            }
        });
        // All four listeners share one queue, so each value is taken right after its own request,
        // in the same order.
        BlockingQueue<Object> values = new LinkedBlockingQueue<>();
        reader.setOnCustomIdAvailableListener((r, id) -> values.add(id));
        reader.setOnDeviceIdAvailableListener((r, id) -> values.add(id));
        reader.setOnDukptOptionAvailableListener((r, enabled) -> values.add(enabled));
        reader.setOnTrackDataOptionAvailableListener((r, option) -> values.add(option));

        assertTrue(reader.getCustomId());
        assertArrayEquals(customId, (byte[]) next(values));
        assertTrue(reader.getDeviceId());
        assertArrayEquals(deviceId, (byte[]) next(values));
        assertTrue(reader.getDukptOption());
        // The 0x91 reply with data byte 0x01 reaches the listener as true.
        assertEquals(true, next(values));
        assertTrue(reader.getTrackDataOption());
        // The four data bytes of the 0x95 reply reach the listener as the track-1 encrypted and
        // masked bits.
        assertEquals(AudioJackReader.TRACK_DATA_OPTION_ENCRYPTED_TRACK1
                | AudioJackReader.TRACK_DATA_OPTION_MASKED_TRACK1, next(values));
    }

    /** The next command, which must have this code, with its data decrypted. */
    private byte[] received(int code, byte[] key, int from, int to) throws Exception {
        // Takes the next command sent, checks its code byte read as unsigned, and decrypts bytes
        // from (inclusive) to to (exclusive), a range that must span whole AES blocks.
        byte[] command = device.nextCommand(5000);
        assertEquals(code, command[0] & 0xFF);
        return aes(Cipher.DECRYPT_MODE, key, Arrays.copyOfRange(command, from, to));
    }
}
