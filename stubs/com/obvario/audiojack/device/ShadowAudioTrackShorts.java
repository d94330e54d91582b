/*
 * Part of the card reader's stand-in (not the library's code): a Robolectric shadow that lets the
 * reader's transmit thread be heard. The stock ShadowAudioTrack drops AudioTrack.write(short[]):
 * this one hands the samples on to its listeners as little-endian bytes, and paces each write as
 * the real audio hardware would, so that the transmit thread does not spin.
 */
package com.obvario.audiojack.device;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(value = AudioTrack.class, isInAndroidSdk = false)
public class ShadowAudioTrackShorts extends ShadowAudioTrack {

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts,
            int format, boolean isBlocking) {
        byte[] pcm = new byte[sizeInShorts * 2];
        for (int i = 0; i < sizeInShorts; i++) {
            pcm[2 * i] = (byte) audioData[offsetInShorts + i];
            pcm[2 * i + 1] = (byte) (audioData[offsetInShorts + i] >> 8);
        }
        native_write_byte(pcm, 0, pcm.length, format, isBlocking);
        ReaderDevice.pause(sizeInShorts / 2 * 1000 / 44100);
        return sizeInShorts;
    }
}
