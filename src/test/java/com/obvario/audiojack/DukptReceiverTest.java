/*
 * Checks DukptReceiver against known key vectors and rebuilds its variant keys and MAC with JCE
 * ciphers. loaded gives each test a receiver with the serial number set and the initial key
 * loaded. The tests then read keys one at a time, and each read moves the counter on.
 */
package com.obvario.audiojack;

import static com.obvario.audiojack.ReaderCommandsTest.concat;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DukptReceiverTest {

    /* ANSI X9.24-1 test data: the IPEK of BDK 0123456789ABCDEFFEDCBA9876543210 and its KSN */
    private static final byte[] IPEK = hex("6AC292FAA1315B4D858AB3A3D7D5933A");
    private static final byte[] KSN = hex("FFFF9876543210E00000");

    /**
     * Each byte takes two hex digits. Halving drops an odd trailing digit, and a non-hex pair
     * throws NumberFormatException.
     */
    static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static DukptReceiver loaded() {
        DukptReceiver receiver = new DukptReceiver();
        receiver.setKeySerialNumber(KSN);
        receiver.loadInitialKey(IPEK);
        return receiver;
    }

    @Test
    public void keySequenceMatchesTheStandardsTestVectors() {
        DukptReceiver receiver = loaded();
        String[] keys = {
            "042666B49184CFA368DE9628D0397BC9", "C46551CEF9FD24B0AA9AD834130D3BC7",
            "0DF3D9422ACA56E547676D07AD6BADFA", "279C0F6AEED0BE652B2C733E1383AE91",
        };
        for (int i = 0; i < keys.length; i++) {
            // The serial number read before each key carries that key's counter, from 1 to 4.
            assertArrayEquals(hex("FFFF9876543210E0000" + (i + 1)), receiver.getKeySerialNumber());
            assertArrayEquals(hex(keys[i]), receiver.getKey());
        }
        // The PIN key flips bytes 7 and 15, so A3 becomes 5C and C9 becomes 36.
        assertArrayEquals(hex("042666B49184CF5C68DE9628D0397B36"),
                DukptReceiver.generatePinEncryptionKey(hex(keys[0])));
    }

    @Test
    public void keyVariantsAndMac() throws Exception {
        byte[] key = hex("042666B49184CFA368DE9628D0397BC9");
        byte[] macRequest = key.clone();
        macRequest[6] ^= (byte) 0xFF;
        macRequest[14] ^= (byte) 0xFF;
        assertArrayEquals(macRequest, DukptReceiver.generateMacRequestKey(key));
        byte[] macResponse = key.clone();
        macResponse[4] ^= (byte) 0xFF;
        macResponse[12] ^= (byte) 0xFF;
        assertArrayEquals(macResponse, DukptReceiver.generateMacResponseKey(key));

        /* A data key is its variant encrypted with itself */
        byte[] variant = key.clone();
        variant[5] ^= (byte) 0xFF;
        variant[13] ^= (byte) 0xFF;
        Cipher tripleDes = Cipher.getInstance("DESede/ECB/NoPadding");
        // The 16-byte variant doubled and cut to 24 bytes gives the K1 K2 K1 key that DESede
        // takes. The 16-byte variant itself is encrypted as two ECB blocks.
        tripleDes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(
                Arrays.copyOf(concat(variant, variant), 24), "DESede"));
        assertArrayEquals(tripleDes.doFinal(variant), DukptReceiver.generateDataEncryptionRequestKey(key));

        /* Retail MAC: DES-CBC with the left half over the zero-padded data, then D with the right, E with the left */
        byte[] data = "4111111111111111=2512".getBytes("US-ASCII");
        Cipher cbc = Cipher.getInstance("DES/CBC/NoPadding");
        cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(macRequest, 8), "DES"),
                new IvParameterSpec(new byte[8]));
        // The 21 data bytes are zero-padded to 24, which is three blocks, and only the last
        // chained block is carried on.
        byte[] chained = cbc.doFinal(Arrays.copyOf(data, 24));
        Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
        des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(macRequest, 8, 16), "DES"));
        byte[] middle = des.doFinal(Arrays.copyOfRange(chained, 16, 24));
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(macRequest, 8), "DES"));
        assertArrayEquals(des.doFinal(middle), DukptReceiver.generateMac(macRequest, data));
    }

    @Test
    public void serialNumbersAndTheCounter() {
        byte[] ksn = hex("FFFF9876543210E12345");
        // The counter is the low 21 bits: 0xE12345 masked with 0x1FFFFF gives 0x012345.
        assertEquals(0x012345, DukptReceiver.getEncryptionCounter(ksn));
        assertTrue(DukptReceiver.compareKeySerialNumber(KSN, ksn));
        // Changing E1 to C1 alters bit 0x20 of byte 7, which lies above the counter's 5 bits
        // there, so the base serial no longer matches.
        ksn[7] = (byte) 0xC1;
        assertFalse(DukptReceiver.compareKeySerialNumber(KSN, ksn));
        assertFalse(DukptReceiver.compareKeySerialNumber(KSN, null));

        /* Each key is used once: the counter moves on, skipping counters with more than 10 one bits */
        DukptReceiver receiver = loaded();
        assertEquals(1, receiver.getEncryptionCounter());
        receiver.getKey();
        assertEquals(2, receiver.getEncryptionCounter());
        // Starts at 1 to count the key already read above.
        int keys = 1;
        while (receiver.getKey() != null) {
            keys++;
        }
        // This is the count of 21-bit counters from 1 that have at most ten one bits. The sum of
        // C(21,k) for k from 1 to 10 is half of 2^21 less the zero, which is 1048575.
        assertEquals(1048575, keys);
        assertNull(receiver.getKey());
    }
}
