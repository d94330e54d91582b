package com.obvario.audiojack;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AudioJackReader {

    /**
     * Card unknown <var>CARD_UNKNOWN</var>.
     */
    public static final int CARD_UNKNOWN = 0;

    /**
     * Card absent <var>CARD_ABSENT</var>.
     */
    public static final int CARD_ABSENT = 1;

    /**
     * Card present <var>CARD_PRESENT</var>.
     */
    public static final int CARD_PRESENT = 2;

    /**
     * Card swallowed <var>CARD_SWALLOWED</var>.
     */
    public static final int CARD_SWALLOWED = 3;

    /**
     * Card powered <var>CARD_POWERED</var>.
     */
    public static final int CARD_POWERED = 4;

    /**
     * Card negotiable <var>CARD_NEGOTIABLE</var>.
     */
    public static final int CARD_NEGOTIABLE = 5;

    /**
     * Card specific <var>CARD_SPECIFIC</var>.
     */
    public static final int CARD_SPECIFIC = 6;

    /**
     * Power action - Power down <var>CARD_POWER_DOWN</var>.
     */
    public static final int CARD_POWER_DOWN = 0;

    /**
     * Power action - Cold reset <var>CARD_COLD_RESET</var>.
     */
    public static final int CARD_COLD_RESET = 1;

    /**
     * Power action - Warm reset <var>CARD_WARM_RESET</var>.
     */
    public static final int CARD_WARM_RESET = 2;

    /**
     * Protocol undefined <var>PROTOCOL_UNDEFINED</var>.
     */
    public static final int PROTOCOL_UNDEFINED = 0x00;

    /**
     * Protocol T=0 <var>PROTOCOL_T0</var>.
     */
    public static final int PROTOCOL_T0 = 0x01;

    /**
     * Protocol T=1 <var>PROTOCOL_T1</var>.
     */
    public static final int PROTOCOL_T1 = 0x02;

    /**
     * Protocol T=0 or T=1 <var>PROTOCOL_TX</var>.
     */
    public static final int PROTOCOL_TX = 0x03;

    /**
     * Protocol raw <var>PROTOCOL_RAW</var>.
     */
    public static final int PROTOCOL_RAW = 0x00010000;

    /**
     * Use the default protocol parameters <var>PROTOCOL_DEFAULT</var>.
     */
    public static final int PROTOCOL_DEFAULT = 0x80000000;

    /**
     * Use the optimal protocol parameters <var>PROTOCOL_OPTIMAL</var>.
     */
    public static final int PROTOCOL_OPTIMAL = 0x00000000;

    /**
     * PICC card type: ISO 14443 Type A <var>PICC_CARD_TYPE_ISO14443_TYPE_A</var>.
     */
    public static final int PICC_CARD_TYPE_ISO14443_TYPE_A = 0x01;

    /**
     * PICC card type: ISO 14443 Type B <var>PICC_CARD_TYPE_ISO14443_TYPE_B</var>.
     */
    public static final int PICC_CARD_TYPE_ISO14443_TYPE_B = 0x02;

    /**
     * PICC card type: FeliCa, 212 kbps <var>PICC_CARD_TYPE_FELICA_212KBPS</var>.
     */
    public static final int PICC_CARD_TYPE_FELICA_212KBPS = 0x04;

    /**
     * PICC card type: FeliCa, 424 kbps <var>PICC_CARD_TYPE_FELICA_424KBPS</var>.
     */
    public static final int PICC_CARD_TYPE_FELICA_424KBPS = 0x08;

    /**
     * PICC card type: Auto RATS <var>PICC_CARD_TYPE_AUTO_RATS</var>.
     */
    public static final int PICC_CARD_TYPE_AUTO_RATS = 0x80;

    /**
     * Track data option - Encrypted track 1 data
     * <var>TRACK_DATA_OPTION_ENCRYPTED_TRACK1</var>.
     */
    public static final int TRACK_DATA_OPTION_ENCRYPTED_TRACK1 = 0x01;

    /**
     * Track data option - Encrypted track 2 data
     * <var>TRACK_DATA_OPTION_ENCRYPTED_TRACK2</var>.
     */
    public static final int TRACK_DATA_OPTION_ENCRYPTED_TRACK2 = 0x02;

    /**
     * Track data option - Masked track 1 data <var>TRACK_DATA_OPTION_MASKED_TRACK1</var>.
     */
    public static final int TRACK_DATA_OPTION_MASKED_TRACK1 = 0x04;

    /**
     * Track data option - Masked track 2 data <var>TRACK_DATA_OPTION_MASKED_TRACK2</var>.
     */
    public static final int TRACK_DATA_OPTION_MASKED_TRACK2 = 0x08;

    /**
     * Authentication error - Success <var>AUTH_ERROR_SUCCESS</var>.
     */
    public static final int AUTH_ERROR_SUCCESS = 0x00;

    /**
     * Authentication error - Failure <var>AUTH_ERROR_FAILURE</var>.
     */
    public static final int AUTH_ERROR_FAILURE = 0x01;

    /**
     * Authentication error - Response timeout <var>AUTH_ERROR_TIMEOUT</var>.
     */
    public static final int AUTH_ERROR_TIMEOUT = 0x02;

    /**
     * Control code for CCID escape commands <var>IOCTL_CCID_ESCAPE</var>.
     */
    public static final int IOCTL_CCID_ESCAPE = 0xDAC;

    /**
     * Control code for CCID transfer block commands <var>IOCTL_CCID_XFR_BLOCK</var>.
     */
    public static final int IOCTL_CCID_XFR_BLOCK = 0xE10;

    /**
     * Listener interface that must be implemented to handle reset completion events
     * <var>OnResetCompleteListener</var>.
     */
    public interface OnResetCompleteListener {

        /**
         * Called when the reset process has completed.
         *
         * @param   reader
         *          the audio jack reader.
         */
        public void onResetComplete(AudioJackReader reader);

    }

    /**
     * Listener interface that must be implemented to handle result events
     * <var>OnResultAvailableListener</var>.
     */
    public interface OnResultAvailableListener {

        /**
         * Called when a result has been received from the reader.
         *
         * @param   reader
         *          the audio jack reader.
         *
         * @param   result
         *          the result data.
         */
        public void onResultAvailable(AudioJackReader reader, Result result);

    }

    /**
     * Listener interface that must be implemented to handle status events
     * <var>OnStatusAvailableListener</var>.
     */
    public interface OnStatusAvailableListener {

        /**
         * Called when the status data has been received from the reader.
         *
         * @param   reader
         *          the audio jack reader.
         *
         * @param   status
         *          the status data.
         */
        public void onStatusAvailable(AudioJackReader reader, Status status);

    }

    /**
     * Listener interface that must be implemented to handle firmware version events
     * <var>OnFirmwareVersionAvailableListener</var>.
     */
    public interface OnFirmwareVersionAvailableListener {

        /**
         * Called when the firmware version has been received from the reader.
         *
         * @param   reader
         *          the audio jack reader.
         *
         * @param   firmware
         *          the firmware version.
         */
        public void onFirmwareVersionAvailable(AudioJackReader reader, String firmware);

    }

    /**
     * Listener interface that must be implemented to handle track data notification events
     * <var>OnTrackDataNotificationListener</var>.
     */
    public interface OnTrackDataNotificationListener {

        /**
         * Called when the reader has detected the swipe action from the card.
         *
         * @param   reader
         *          the audio jack reader.
         */
        public void onTrackDataNotification(AudioJackReader reader);

    }

    /**
     * Listener interface that must be implemented to handle track data events
     * <var>OnTrackDataAvailableListener</var>.
     */
    public interface OnTrackDataAvailableListener {

        /**
         * Called when the track data has been received from the reader.
         *
         * @param   reader
         *          the audio jack reader.
         *
         * @param   trackData
         *          the track data.
         */
        public void onTrackDataAvailable(AudioJackReader reader, TrackData trackData);

    }

    /**
     * Listener interface that must be implemented to handle raw data events
     * <var>OnRawDataAvailableListener</var>.
     */
    public interface OnRawDataAvailableListener {

        /**
         * Called when the raw frame has been received from the reader.
         *
         * @param   reader
         *          the audio jack reader.
         *
         * @param   frame
         *          the raw frame.
         */
        public void onRawDataAvailable(AudioJackReader reader, byte[] frame);

    }

    /**
     * Listener interface that must be implemented to handle authentication completion events
     * <var>OnAuthCompleteListener</var>.
     */
    public interface OnAuthCompleteListener {

        /**
         * Called when the authentication process has completed.
         *
         * @param   reader
         *          the audio jack reader.
         *
         * @param   error
         *          the authentication error.
         */
        public void onAuthComplete(AudioJackReader reader, int error);

    }

    /**
     * Listener interface that must be implemented to handle custom ID events
     * <var>OnCustomIdAvailableListener</var>.
     */
    public interface OnCustomIdAvailableListener {

        /**
         * Called when the custom ID has been received from the reader.
         *
         * @param   reader
         *          the audio jack reader.
         *
         * @param   customId
         *          the custom ID.
         */
        public void onCustomIdAvailable(AudioJackReader reader, byte[] customId);

    }

    /**
     * Listener interface that must be implemented to handle device ID events
     * <var>OnDeviceIdAvailableListener</var>.
     */
    public interface OnDeviceIdAvailableListener {

        /**
         * Called when the device ID has been received from the reader.
         *
         * @param   reader
         *          the audio jack reader.
         *
         * @param   deviceId
         *          the device ID.
         */
        public void onDeviceIdAvailable(AudioJackReader reader, byte[] deviceId);

    }

    /**
     * Listener interface that must be implemented to handle DUKPT option events
     * <var>OnDukptOptionAvailableListener</var>.
     */
    public interface OnDukptOptionAvailableListener {

        /**
         * Called when the DUKPT option has been received from the reader.
         *
         * @param   reader
         *          the audio jack reader.
         *
         * @param   isEnabled
         *          the flag for enabling or disabling.
         */
        public void onDukptOptionAvailable(AudioJackReader reader, boolean isEnabled);

    }

    /**
     * Listener interface that must be implemented to handle track data option events
     * <var>OnTrackDataOptionAvailableListener</var>.
     */
    public interface OnTrackDataOptionAvailableListener {

        /**
         * Called when the track data option has been received from the reader
         *
         * @param   reader
         *          the audio jack reader.
         *
         * @param   trackDataOption
         *          the track data option.
         */
        public void onTrackDataOptionAvailable(AudioJackReader reader, int trackDataOption);

    }

    /**
     * Listener interface that must be implemented to handle PICC answer to reset (ATR) events
     * <var>OnPiccAtrAvailableListener</var>.
     */
    public interface OnPiccAtrAvailableListener {

        /**
         * Called when the PICC answer to reset (ATR) has been received from the reader
         *
         * @param   reader
         *          the audio jack reader.
         *
         * @param   atr
         *          the PICC answer to reset (ATR).
         */
        public void onPiccAtrAvailable(AudioJackReader reader, byte[] atr);

    }

    /**
     * Listener interface that must be implemented to handle PICC response APDU events
     * <var>OnPiccResponseApduAvailableListener</var>.
     */
    public interface OnPiccResponseApduAvailableListener {

        /**
         * Called when the PICC response APDU has been received from the reader
         *
         * @param   reader
         *          the audio jack reader.
         *
         * @param   responseApdu
         *          the PICC response APDU.
         */
        public void onPiccResponseApduAvailable(AudioJackReader reader, byte[] responseApdu);

    }

    private OnResetCompleteListener resetCompleteListener;
    private OnResultAvailableListener resultAvailableListener;
    private OnStatusAvailableListener statusAvailableListener;
    private OnFirmwareVersionAvailableListener firmwareVersionAvailableListener;
    private OnTrackDataNotificationListener trackDataNotificationListener;
    private OnTrackDataAvailableListener trackDataAvailableListener;
    private OnRawDataAvailableListener rawDataAvailableListener;
    private OnAuthCompleteListener authCompleteListener;
    private OnCustomIdAvailableListener customIdAvailableListener;
    private OnDeviceIdAvailableListener deviceIdAvailableListener;
    private OnDukptOptionAvailableListener dukptOptionAvailableListener;
    private OnTrackDataOptionAvailableListener trackDataOptionAvailableListener;
    private OnPiccAtrAvailableListener piccAtrAvailableListener;
    private OnPiccResponseApduAvailableListener piccResponseApduAvailableListener;

    private AudioManager audioManager;
    private AudioRecord audioRecord;
    private AudioTrack audioTrack;
    private short[] recordBuffer;
    private short[] trackBuffer;

    private boolean silenced = true;
    private boolean mute;

    private Thread receiveThread;
    private Thread transmitThread;
    private Queue<PayloadHolder> sendQueue = new LinkedList<PayloadHolder>();

    private boolean keyReplyReceived;
    private boolean secondReplyReceived;
    private boolean resultReceived;
    private Object lock = new Object();
    private byte[] keyReply = new byte[16];
    private byte[] secondReply = new byte[16];
    private byte[] sessionKey = new byte[16];

    private double phaseOffset;
    private boolean started;

    private CcidMessenger ccidSession = new CcidMessenger(this, lock);
    private CardStateMachine cardState = new CardStateMachine(
        3, CARD_UNKNOWN, 4800,
        4800, 12903, 300000, 0xFE);
    private ProtocolParams apduProtocol = new ProtocolParams(cardState);

    /**
     * Creates an audio jack reader class and specifies whether to send the audio output to speaker
     * or not.
     *
     * @param   audioManager
     *          the audio manager.
     *
     * @param   mute
     *          {@code true} if the audio output needs to be muted and {@code false} if the audio
     *          output needs to be sent to speaker.
     *
     * @throws  IllegalArgumentException
     *          if the audio manager is null.
     */
    public AudioJackReader(AudioManager audioManager, boolean mute) {
        if (audioManager == null) {
            throw new IllegalArgumentException("The audio manager is null.");
        }
        this.audioManager = audioManager;
        this.mute = mute;

        /* Set the phase offset for HTC. */
        if (Build.MANUFACTURER.equalsIgnoreCase("HTC")) {
            phaseOffset = Math.PI;
        }
    }

    /**
     * Creates an audio jack reader class and sends the audio output to speaker.
     *
     * @param   audioManager
     *          the audio manager.
     *
     * @throws  IllegalArgumentException
     *          if the audio manager is null.
     */
    public AudioJackReader(AudioManager audioManager) {
        this(audioManager, false);
    }

    /**
     * Gets the mute flag.
     *
     * @return  {@code true} if the audio output needs to be muted and {@code false} if the audio
     *          output needs to be sent to speaker.
     */
    public boolean isMute() {
        return mute;
    }

    /**
     * Sets the mute flag.
     *
     * @param   mute
     *          {@code true} if the audio output needs to be muted and {@code false} if the audio
     *          output needs to be sent to speaker.
     */
    public void setMute(boolean mute) {
        this.mute = mute;
    }

    /**
     * Sets the on reset complete listener.
     *
     * @param   listener
     *          the on reset complete listener.
     */
    public void setOnResetCompleteListener(OnResetCompleteListener listener) {
        resetCompleteListener = listener;
    }

    /**
     * Sets the on result available listener.
     *
     * @param   listener
     *          the on result available listener.
     */
    public void setOnResultAvailableListener(OnResultAvailableListener listener) {
        resultAvailableListener = listener;
    }

    /**
     * Sets the on status available listener.
     *
     * @param   listener
     *          the on status available listener.
     */
    public void setOnStatusAvailableListener(OnStatusAvailableListener listener) {
        statusAvailableListener = listener;
    }

    /**
     * Sets the on firmware version available listener.
     *
     * @param   listener
     *          the on firmware version available listener.
     */
    public void setOnFirmwareVersionAvailableListener(OnFirmwareVersionAvailableListener listener) {
        firmwareVersionAvailableListener = listener;
    }

    /**
     * Sets the on track data notification listener.
     *
     * @param   listener
     *          the on track data notification listener.
     */
    public void setOnTrackDataNotificationListener(OnTrackDataNotificationListener listener) {
        trackDataNotificationListener = listener;
    }

    /**
     * Sets the on track data available listener.
     *
     * @param   listener
     *          the on track data available listener.
     */
    public void setOnTrackDataAvailableListener(OnTrackDataAvailableListener listener) {
        trackDataAvailableListener = listener;
    }

    /**
     * Sets the on raw data available listener.
     *
     * @param   listener
     *          the on raw data available listener.
     */
    public void setOnRawDataAvailableListener(OnRawDataAvailableListener listener) {
        rawDataAvailableListener = listener;
    }

    /**
     * Sets the on authentication complete listener.
     *
     * @param   listener
     *          the on authentication complete listener.
     */
    public void setOnAuthCompleteListener(OnAuthCompleteListener listener) {
        authCompleteListener = listener;
    }

    /**
     * Sets the on custom ID available listener.
     *
     * @param   listener
     *          the on custom ID available listener.
     */
    public void setOnCustomIdAvailableListener(OnCustomIdAvailableListener listener) {
        customIdAvailableListener = listener;
    }

    /**
     * Sets the on device ID available listener.
     *
     * @param   listener
     *          the on device ID available listener.
     */
    public void setOnDeviceIdAvailableListener(OnDeviceIdAvailableListener listener) {
        deviceIdAvailableListener = listener;
    }

    /**
     * Sets the on DUKPT option available listener.
     *
     * @param   listener
     *          the on DUKPT option available listener.
     */
    public void setOnDukptOptionAvailableListener(OnDukptOptionAvailableListener listener) {
        dukptOptionAvailableListener = listener;
    }

    /**
     * Sets the on track data option available listener.
     *
     * @param   listener
     *          the on track data option available listener.
     */
    public void setOnTrackDataOptionAvailableListener(OnTrackDataOptionAvailableListener listener) {
        trackDataOptionAvailableListener = listener;
    }

    /**
     * Sets the on PICC answer to reset available listener.
     *
     * @param   listener
     *          the on PICC answer to reset available listener.
     */
    public void setOnPiccAtrAvailableListener(OnPiccAtrAvailableListener listener) {
        piccAtrAvailableListener = listener;
    }

    /**
     * Sets the on PICC response APDU available listener.
     *
     * @param   listener
     *          the on PICC response APDU available listener.
     */
    public void setOnPiccResponseApduAvailableListener(OnPiccResponseApduAvailableListener listener)
    {
        piccResponseApduAvailableListener = listener;
    }

    /**
     * Starts the reader connection.
     */
    public void start() {
        int audioRecordBufferSize;
        int audioTrackBufferSize;

        synchronized (this) {
            if (started) {
                return;
            }
            audioRecordBufferSize = AudioRecord.getMinBufferSize(
                44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2;
            audioTrackBufferSize = AudioTrack.getMinBufferSize(
                44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);

            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                audioRecordBufferSize);
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT,
                audioTrackBufferSize, AudioTrack.MODE_STREAM);
            recordBuffer = new short[audioRecordBufferSize];
            trackBuffer = new short[audioTrackBufferSize];

            /**
             * Receive thread
             */
            receiveThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    int readSize;
                    BitStreamDecoder decoder1 = new BitStreamDecoder();
                    BitStreamDecoder decoder2 = new BitStreamDecoder();
                    FrameParser frameParser1 = new FrameParser();
                    FrameParser frameParser2 = new FrameParser();
                    byte[] frame;
                    Integer byte1;
                    Integer byte2;
                    boolean firstStream = true;
                    boolean secondStream = true;

                    while (!receiveThread.isInterrupted()) {
                        /* Read the audio data */
                        readSize = audioRecord.read(recordBuffer, 0, recordBuffer.length);
                        if (firstStream) {
                            frameParser1.touch();
                        }
                        if (secondStream) {
                            frameParser2.touch();
                        }

                        /* Convert the audio to analog signals */
                        for (int i = 0; i < readSize; i++) {
                            if (recordBuffer[i] < 0) {
                                recordBuffer[i] = Short.MIN_VALUE;
                            } else {
                                recordBuffer[i] = Short.MAX_VALUE;
                            }
                        }

                        /* Fill the short odd signals (3 samples) */
                        for (int i = 1; i < (readSize - 1); i++) {
                            if ((recordBuffer[i - 1] <= Short.MIN_VALUE) &&
                                (recordBuffer[i] >= Short.MAX_VALUE) &&
                                (recordBuffer[i + 1] <= Short.MIN_VALUE)) {
                                recordBuffer[i] = Short.MIN_VALUE;
                            } else if ((recordBuffer[i - 1] >= Short.MAX_VALUE) &&
                                       (recordBuffer[i] <= Short.MIN_VALUE) &&
                                       (recordBuffer[i + 1] >= Short.MAX_VALUE)) {
                                recordBuffer[i] = Short.MAX_VALUE;
                            }
                        }

                        /* Fill the short odd signals (4 samples) */
                        for (int i = 1; i < (readSize - 2); i++) {
                            if ((recordBuffer[i - 1] <= Short.MIN_VALUE) &&
                                (recordBuffer[i] >= Short.MAX_VALUE) &&
                                (recordBuffer[i + 1] >= Short.MAX_VALUE) &&
                                (recordBuffer[i + 2] <= Short.MIN_VALUE)) {
                                recordBuffer[i] = Short.MIN_VALUE;
                                recordBuffer[i + 1] = Short.MIN_VALUE;
                            } else if ((recordBuffer[i - 1] >= Short.MAX_VALUE) &&
                                       (recordBuffer[i] <= Short.MIN_VALUE) &&
                                       (recordBuffer[i + 1] <= Short.MIN_VALUE) &&
                                       (recordBuffer[i + 2] >= Short.MAX_VALUE)) {
                                recordBuffer[i] = Short.MAX_VALUE;
                                recordBuffer[i + 1] = Short.MAX_VALUE;
                            }
                        }

                        /* Decode the audio */
                        for (int i = 0; i < readSize; i++) {
                            if (receiveThread.isInterrupted()) {
                                break;
                            }
                            int bit1;
                            if (recordBuffer[i] < 0) {
                                bit1 = 0;
                            } else {
                                bit1 = 1;
                            }

                            if (firstStream) {
                                byte1 = decoder1.decodeBit(bit1);
                                if (byte1 != null) {
                                    frame = frameParser1.feed(byte1);
                                    if (frame != null) {
                                        if (secondStream && verifyData(frame)) {
                                            secondStream = false;
                                        }
                                        dispatchFrame(frame);
                                    }
                                }
                            }

                            /* The second stream decodes the inverted signal */
                            if (secondStream) {
                                byte2 = decoder2.decodeBit(bit1 ^ 1);
                                if (byte2 != null) {
                                    frame = frameParser2.feed(byte2);
                                    if (frame != null) {
                                        if (firstStream && verifyData(frame)) {
                                            firstStream = false;
                                        }
                                        dispatchFrame(frame);
                                    }
                                }
                            }
                        }
                    }
                }
            });

            /**
             * Transmit thread
             */
            transmitThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    int dataIndex = 0, dataLength = 0;
                    int levelCount = 16;
                    short[] levelPos = new short[levelCount];
                    short[] levelNeg = new short[levelCount];
                    short[] levelHalfPos = new short[levelCount];
                    short[] levelHalfNeg = new short[levelCount];
                    short[] level = null;
                    int levelIndex = 0;
                    int bitNumber = 0;
                    int parity = 0;
                    int signalState = SignalState.IDLE;
                    int byteTx = 0x00;
                    int nextByte = 0x00;
                    int bit;
                    int lastBit = 1;
                    double carrierPhase = 0.0;
                    byte[] data = null;
                    PayloadHolder payload = null;
                    boolean hasData = false;

                    /* Create the half-cycle levels */
                    for (int sampleIndex = 0; sampleIndex < levelCount; sampleIndex++) {
                        levelHalfPos[sampleIndex] = (short) (Short.MAX_VALUE *
                            Math.sin(phaseOffset + (Math.PI / 16.0) * (sampleIndex + 1)));
                        levelHalfNeg[sampleIndex] = (short) (Short.MAX_VALUE *
                            -Math.sin(phaseOffset + (Math.PI / 16.0) * (sampleIndex + 1)));
                    }

                    /* Create the negative level */
                    for (int sampleIndex = 0; sampleIndex < levelCount; sampleIndex++) {
                        levelNeg[sampleIndex] = (short) (Short.MAX_VALUE *
                            -Math.sin(phaseOffset + (Math.PI / 8.0) * (sampleIndex + 1)));
                    }

                    /* Create the positive level */
                    for (int sampleIndex = 0; sampleIndex < levelCount; sampleIndex++) {
                        levelPos[sampleIndex] = (short) (Short.MAX_VALUE *
                            Math.sin(phaseOffset + (Math.PI / 8.0) * (sampleIndex + 1)));
                    }

                    while (!transmitThread.isInterrupted()) {
                        if (mute) {
                            Arrays.fill(trackBuffer, (short) 0x00);
                            signalState = SignalState.IDLE;

                            synchronized (sendQueue) {
                                if (sendQueue.size() > 0) {
                                    sendQueue.clear();
                                }
                            }

                            audioTrack.write(trackBuffer, 0, trackBuffer.length);

                            payload = null;
                            byteTx = 0x00;
                            parity = 0;
                            lastBit = 1;
                            bitNumber = 0;
                            levelIndex = 0;
                            dataIndex = 0;
                            dataLength = 0;
                            data = null;
                            continue;
                        }

                        if (silenced) {
                            for (int i = 1; i < trackBuffer.length; i += 2) {
                                trackBuffer[i] = 0x0000;
                                if (transmitThread.isInterrupted()) {
                                    break;
                                }
                            }
                        } else {
                            /* Output the carrier on the second channel */
                            for (int i = 1; i < trackBuffer.length; i += 2) {
                                trackBuffer[i] = (short) (Short.MAX_VALUE * Math.sin(carrierPhase));
                                carrierPhase += 3.641592653589793;
                                if (carrierPhase > 2.0 * Math.PI) {
                                    carrierPhase -= 2.0 * Math.PI;
                                }
                                if (transmitThread.isInterrupted()) {
                                    break;
                                }
                            }

                            signalState = SignalState.IDLE;

                            synchronized (sendQueue) {
                                if (sendQueue.size() > 0) {
                                    sendQueue.clear();
                                }

                                payload = null;
                                byteTx = 0x00;
                                parity = 0;
                                lastBit = 1;
                                bitNumber = 0;
                                levelIndex = 0;
                                dataIndex = 0;
                                dataLength = 0;
                                data = null;
                            }
                        }

                        for (int i = 0; i < trackBuffer.length; i += 2) {
                            if (levelIndex >= levelCount) {

                                /* Get the next bit */
                                if (bitNumber >= 15) {
                                    hasData = false;
                                    if (payload == null) {
                                        synchronized (sendQueue) {
                                            payload = sendQueue.poll();
                                        }
                                        if (payload != null) {
                                            data = payload.getData();
                                            dataIndex = 0;
                                            dataLength = data.length;
                                        }
                                    }

                                    if (payload != null) {
                                        if (dataLength > 0) {
                                            nextByte = data[dataIndex++] & 0xFF;
                                            dataLength--;
                                            hasData = true;
                                        }
                                        if (dataLength == 0) {
                                            payload = null;
                                            data = null;
                                        }
                                    }
                                    if (hasData) {
                                        signalState = SignalState.IDLE;
                                    } else {
                                        signalState = SignalState.BYTE_WAIT;
                                    }
                                } else {
                                    signalState = SignalState.BYTE_WAIT;
                                }
                            }

                            switch (signalState) {
                            case SignalState.IDLE:
                                byteTx = nextByte;
                                signalState = SignalState.BYTE_WAIT;
                                bitNumber = 0;
                                parity = 0;
                                /* No break */

                            case SignalState.BYTE_WAIT:
                                if (bitNumber == 0) {
                                    bit = 0; /* Start bit */
                                } else if (bitNumber == 9) {
                                    bit = parity & 0x1; /* Parity bit */
                                } else if (bitNumber >= 10) {
                                    bit = 1; /* Stop bit */
                                } else {
                                    bit = (byteTx >> ((bitNumber - 1) % 8)) & 0x01; /* Data bit */
                                    parity += bit;
                                }
                                if (bit == lastBit) {
                                    if (bit == 0) {
                                        level = levelNeg;
                                    } else {
                                        level = levelPos;
                                    }
                                } else {
                                    if (bit == 0) {
                                        level = levelHalfPos;
                                    } else {
                                        level = levelHalfNeg;
                                    }
                                }
                                bitNumber++;
                                signalState = SignalState.BIT_OUT;
                                lastBit = bit;
                                levelIndex = 0;
                                break;
                            }

                            trackBuffer[i] = level[levelIndex % levelCount];
                            levelIndex++;
                            if (transmitThread.isInterrupted()) {
                                break;
                            }
                        }

                        audioTrack.write(trackBuffer, 0, trackBuffer.length);
                    }
                }
            });

            /* Enable the reader */
            audioManager.setStreamSolo(AudioManager.STREAM_MUSIC, true);
            audioRecord.startRecording();
            audioTrack.play();
            receiveThread.start();
            transmitThread.start();

            started = true;
        }
    }

    /**
     * Stops the reader connection.
     */
    public void stop() {
        synchronized (this) {
            if (!started) {
                return;
            }
            transmitThread.interrupt();
            try {
                transmitThread.join();
            } catch (InterruptedException e) {
            }
            transmitThread = null;

            receiveThread.interrupt();
            try {
                receiveThread.join();
            } catch (InterruptedException e) {
            }
            receiveThread = null;

            /* Disable the reader */
            audioTrack.stop();
            audioRecord.stop();

            /* Clear audio buffers */
            trackBuffer = null;
            recordBuffer = null;
            audioTrack.release();
            audioTrack = null;
            audioRecord.release();
            audioRecord = null;
            audioManager.setStreamSolo(AudioManager.STREAM_MUSIC, false);

            started = false;
        }
    }

    /**
     * Resets the reader.
     *
     * <p>
     * When the reader is reset, the {@link OnResetCompleteListener#onResetComplete} callback
     * function shall be executed in another thread.
     * </p>
     */
    public void reset() {
        reset(null);
    }

    /**
     * Resets the reader.
     *
     * <p>
     * When the reader is reset, the {@link OnResetCompleteListener#onResetComplete} callback
     * function shall be executed in another thread.
     * </p>
     *
     * @param   listener
     *          the on reset complete listener.
     */
    public void reset(final OnResetCompleteListener listener) {
        synchronized (this) {
            cardState.setState(CARD_UNKNOWN);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (AudioJackReader.this) {
                    if (!started) {
                        return;
                    }
                    silenced = false;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    silenced = true;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    if (listener != null) {
                        listener.onResetComplete(AudioJackReader.this);
                    } else if (resetCompleteListener != null) {
                        resetCompleteListener.onResetComplete(AudioJackReader.this);
                    }
                }
            }
        }).start();
    }

    /**
     * Asks the reader to enter sleep mode.
     *
     * @return  {@code true} if the reader is ready to accept additional commands and {@code false}
     *          if the request queue is full.
     */
    public boolean sleep() {
        byte[] command = new byte[] {
            0x63
        };
        return sendCommand(command);
    }

    /**
     * Gets the reader's firmware version.
     *
     * <p>
     * After the firmware version has been received in the response, the
     * {@link OnFirmwareVersionAvailableListener#onFirmwareVersionAvailable} listener will be
     * invoked.
     * </p>
     *
     * @return  {@code true} if the reader is ready to accept additional commands and {@code false}
     *          if the request queue is full.
     */
    public boolean getFirmwareVersion() {
        byte[] command = new byte[] {
            0x6F
        };
        return sendCommand(command);
    }

    /**
     * Gets the reader's status.
     *
     * <p>
     * After the status has been received in the response, the
     * {@link OnStatusAvailableListener#onStatusAvailable} listener will be invoked.
     * </p>
     *
     * @return  {@code true} if the reader is ready to accept additional commands and {@code false}
     *          if the request queue is full.
     */
    public boolean getStatus() {
        byte[] command = new byte[] {
            0x6E
        };
        return sendCommand(command);
    }

    /**
     * Sets the reader's sleep timeout.
     *
     * @param   timeout
     *          the sleep timeout.
     *
     * @return  {@code true} if the reader is ready to accept additional commands and {@code false}
     *          if the request queue is full.
     */
    public boolean setSleepTimeout(int timeout) {
        byte[] command = new byte[] {
            0x6C,
            (byte)timeout
        };
        return sendCommand(command);
    }

    /* Reader configuration */

    /**
     * Authenticates with the reader. After the reader is authenticated, the commands with
     * encryption are ready to be sent to the reader.
     *
     * <p>
     * The master key <var>masterKey</var> shall be exactly 16-byte long.
     * </p>
     *
     * <p>
     * After the reader has been authenticated, the {@link OnAuthCompleteListener#onAuthComplete}
     * listener will be invoked.
     * </p>
     *
     * @param   masterKey
     *          the 16-byte master key.
     *
     * @throws  IllegalArgumentException
     *          if the master key is null.
     *
     * @throws  IllegalArgumentException
     *          if the master key is not 16-byte long.
     *
     * @see     #setMasterKey
     * @see     #setAesKey
     */
    public void authenticate(byte[] masterKey) {
        authenticate(masterKey, null);
    }

    /**
     * Authenticates with the reader. After the reader is authenticated, the commands with
     * encryption are ready to be sent to the reader.
     *
     * <p>
     * The master key <var>masterKey</var> shall be exactly 16-byte long.
     * </p>
     *
     * @param   masterKey
     *          the 16-byte master key.
     *
     * @param   listener
     *          the on authentication complete listener.
     *
     * @throws  IllegalArgumentException
     *          if the master key is null.
     *
     * @throws  IllegalArgumentException
     *          if the master key is not 16-byte long.
     *
     * @see #setMasterKey
     * @see #setAesKey
     */
    public void authenticate(final byte[] masterKey, final OnAuthCompleteListener listener) {
        if (masterKey == null) {
            throw new IllegalArgumentException("The master key is null.");
        }
        if (masterKey.length != 16) {
            throw new IllegalArgumentException("The master key length is not equal to 16 bytes.");
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                int error;

                synchronized (AudioJackReader.this) {
                    if (!started) {
                        return;
                    }
                    byte[] randomKey = new byte[16];
                    byte[] readerKey = new byte[16];
                    byte[] readerRandom = new byte[16];
                    Arrays.fill(sessionKey, (byte)0x00);
                    error = requestAuthChallenge(readerKey, masterKey);
                    if (error == AUTH_ERROR_SUCCESS) {
                        new SecureRandom().nextBytes(randomKey);
                        error = exchangeAuthKeys(randomKey, readerKey, readerRandom, masterKey);
                        if (error == AUTH_ERROR_SUCCESS) {
                            if (!Arrays.equals(randomKey, readerRandom)) {
                                error = AUTH_ERROR_FAILURE;
                            } else {
                                System.arraycopy(randomKey, 0, sessionKey, 0, 8);
                                System.arraycopy(readerKey, 0, sessionKey, 8, 8);
                            }
                        }
                    }
                    if (listener != null) {
                        listener.onAuthComplete(AudioJackReader.this, error);
                    } else if (authCompleteListener != null) {
                        authCompleteListener.onAuthComplete(AudioJackReader.this, error);
                    }
                }
            }
        }).start();
    }

    /**
     * Gets the custom identifier (User ID) from the reader.
     *
     * <p>
     * After the custom identifier has been received in the response, the
     * {@link OnCustomIdAvailableListener#onCustomIdAvailable} listener will be invoked.
     * </p>
     *
     * @return  {@code true} if the reader is ready to accept additional commands and {@code false}
     *          if the request queue is full.
     */
    public boolean getCustomId() {
        byte[] command = new byte[] {
            0x6B
        };
        return sendCommand(command);
    }

    /**
     * Sets the custom identifier (User ID) in the reader.
     *
     * @param   customId
     *          the 10-byte custom ID.
     *
     * @return  {@code true} if the reader is ready to accept additional commands and {@code false}
     *          if the request queue is full.
     *
     * @throws  IllegalArgumentException
     *          if the custom ID is null.
     *
     * @throws  IllegalArgumentException
     *          if the custom ID is not 10-byte long.
     *
     * @see     #authenticate
     * @see     #setMasterKey
     * @see     #setAesKey
     */
    public boolean setCustomId(byte[] customId) {
        if (customId == null) {
            throw new IllegalArgumentException("The custom ID is null.");
        }
        if (customId.length != 10) {
            throw new IllegalArgumentException(
                "The custom ID length is not equal to 10 bytes.");
        }
        byte[] buffer = new byte[16];
        byte[] command = new byte[17];

        System.arraycopy(customId, 0, buffer, 0, customId.length);
        CRC16 checksum = new CRC16();
        checksum.update(customId, 0, customId.length);
        final long checksumValue = checksum.getValue();
        buffer[customId.length] = (byte)((checksumValue >> 8) & 0xFF);
        buffer[customId.length + 1] = (byte)(checksumValue & 0xFF);

        try {
            encryptAes(sessionKey, buffer, 0, buffer.length, command, 1);
        } catch (GeneralSecurityException e) {
            return false;
        }
        command[0] = 0x74;
        return sendCommand(command);

    }

    /**
     * Gets the reader's device identifier.
     *
     * <p>
     * After the device identifier has been received in the response, the
     * {@link OnDeviceIdAvailableListener#onDeviceIdAvailable} listener will be invoked.
     * </p>
     *
     * @return  {@code true} if the reader is ready to accept additional commands and {@code false}
     *          if the request queue is full.
     */
    public boolean getDeviceId() {
        byte[] command = new byte[] {
            0x77
        };
        return sendCommand(command);
    }

    /**
     * Sets the master key <var>masterKey</var> in the reader.
     *
     * <p>
     * The master key <var>masterKey</var> shall be exactly 16-byte long.
     * </p>
     *
     * @param   masterKey
     *          the 16-byte master key.
     *
     * @return  {@code true} if the reader is ready to accept additional commands and {@code false}
     *          if the request queue is full.
     *
     * @throws  IllegalArgumentException
     *          if the master key is null.
     *
     * @throws  IllegalArgumentException
     *          if the master key is not 16-byte long.
     *
     * @see     #authenticate
     * @see     #setAesKey
     */
    public boolean setMasterKey(byte[] masterKey) {
        if (masterKey == null) {
            throw new IllegalArgumentException("The master key is null.");
        }
        if (masterKey.length != 16) {
            throw new IllegalArgumentException(
                "The master key length is not equal to 16 bytes.");
        }
        byte[] iv = new byte[16];
        byte[] buffer = new byte[32];
        byte[] command = new byte[33];

        System.arraycopy(masterKey, 0, buffer, 0, masterKey.length);

        try {
            encryptAes(masterKey, iv, 0, iv.length, buffer, 16);
            encryptAes(sessionKey, buffer, 0, buffer.length, command, 1);
        } catch (GeneralSecurityException e) {
            return false;
        }
        command[0] = 0x72;
        return sendCommand(command);
    }

    /**
     * Sets the AES key <var>aesKey</var> in the reader.
     *
     * <p>
     * The AES key <var>aesKey</var> shall be exactly 16-byte long.
     * </p>
     *
     * @param   aesKey
     *          the 16-byte AES key.
     *
     * @return  {@code true} if the reader is ready to accept additional commands and {@code false}
     *          if the request queue is full.
     *
     * @throws  IllegalArgumentException
     *          if the AES key is null.
     *
     * @throws  IllegalArgumentException
     *          if the AES key is not 16-byte long.
     *
     * @see     #authenticate
     * @see     #setMasterKey
     */
    public boolean setAesKey(byte[] aesKey) {
        if (aesKey == null) {
            throw new IllegalArgumentException("The AES key is null.");
        }
        if (aesKey.length != 16) {
            throw new IllegalArgumentException("The AES key length is not equal to 16 bytes.");
        }
        byte[] iv = new byte[16];
        byte[] buffer = new byte[32];
        byte[] command = new byte[33];

        System.arraycopy(aesKey, 0, buffer, 0, aesKey.length);

        try {
            encryptAes(aesKey, iv, 0, iv.length, buffer, 16);
            encryptAes(sessionKey, buffer, 0, buffer.length, command, 1);
        } catch (GeneralSecurityException e) {
            return false;
        }
        command[0] = 0x73;
        return sendCommand(command);
    }

    /**
     * Gets the DUKPT option from the reader.
     *
     * <p>
     * After the DUKPT option has been received in the response, the
     * {@link OnDukptOptionAvailableListener#onDukptOptionAvailable} listener will be invoked.
     * </p>
     *
     * @return  {@code true} if the reader is ready to accept additional commands and {@code false}
     *          if the request queue is full.
     */
    public boolean getDukptOption() {
        byte[] command = new byte[] {
            0x6A
        };
        return sendCommand(command);
    }

    /**
     * Sets the DUKPT option in the reader.
     *
     * @param   enable
     *          {@code true} to enable and {@code false} to disable.
     *
     * @return  {@code true} if the reader is ready to accept additional commands and {@code false}
     *          if the request queue is full.
     */
    public boolean setDukptOption(boolean enable) {
        byte[] buffer1 = new byte[] {
            (byte)0x00, (byte)0x31, (byte)0x24, (byte)0x10,
            (byte)0xF4, (byte)0x59, (byte)0xA6, (byte)0x7E,
            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00
        };
        byte[] buffer2 = new byte[] {
            (byte)0x7E, (byte)0xA6, (byte)0x59, (byte)0xF4,
            (byte)0x10, (byte)0x24, (byte)0x31, (byte)0x00,
            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00
        };
        byte[] command = new byte[17];
        byte[] buffer;

        if (enable) {
            buffer = buffer1;
        } else {
            buffer = buffer2;
        }
        try {
            encryptAes(sessionKey, buffer, 0, buffer.length, command, 1);
        } catch (GeneralSecurityException e) {
            return false;
        }
        command[0] = 0x75;
        return sendCommand(command);
    }

    /**
     * Sets the DUKPT IKSN <var>iksn</var> and the IPEK <var>ipek</var> in the reader.
     *
     * <p>
     * The DUKPT IKSN <var>iksn</var> shall be exactly 10-byte long and the DUKPT IPEK
     * <var>ipek</var> shall be exactly 16-byte long.
     * </p>
     *
     * @param   iksn
     *          the 10-byte DUKPT IKSN.
     *
     * @param   ipek
     *          the 16-byte DUKPT IPEK.
     *
     * @return  {@code true} if the reader is ready to accept additional commands and {@code false}
     *          if the request queue is full.
     *
     * @throws  IllegalArgumentException
     *          if the IKSN is null.
     *
     * @throws  IllegalArgumentException
     *          if the IKSN is not 10-byte long.
     *
     * @throws  IllegalArgumentException
     *          if the IPEK is null.
     *
     * @throws  IllegalArgumentException
     *          if the IPEK is not 16-byte long.
     *
     * @see     #authenticate
     * @see     #setMasterKey
     */
    public boolean initializeDukpt(byte[] iksn, byte[] ipek) {
        if (iksn == null) {
            throw new IllegalArgumentException("The IKSN is null.");
        }
        if (iksn.length != 10) {
            throw new IllegalArgumentException("The IKSN length is not equal to 10 bytes.");
        }
        if (ipek == null) {
            throw new IllegalArgumentException("The IPEK is null.");
        }
        if (ipek.length != 16) {
            throw new IllegalArgumentException("The IPEK length is not equal to 16 bytes.");
        }
        byte[] iv = new byte[16];
        byte[] buffer = new byte[48];
        byte[] command = new byte[49];

        System.arraycopy(iksn, 0, buffer, 0, iksn.length);
        CRC16 checksum = new CRC16();
        checksum.update(iksn, 0, iksn.length);
        long checksumValue = checksum.getValue();
        buffer[iksn.length] = (byte)((checksumValue >> 8) & 0xFF);
        buffer[iksn.length + 1] = (byte)(checksumValue & 0xFF);
        System.arraycopy(ipek, 0, buffer, 16, ipek.length);

        try {
            encryptAes(ipek, iv, 0, iv.length, buffer, 32);
            encryptAes(sessionKey, buffer, 0, 16, command, 1);
            encryptAes(sessionKey, buffer, 16, 32, command, 17);
        } catch (GeneralSecurityException e) {
            return false;
        }
        command[0] = 0x76;
        return sendCommand(command);
    }

    /**
     * Gets the track data option from the reader.
     *
     * <p>
     * After the track data option has been received in the response, the
     * {@link OnTrackDataOptionAvailableListener#onTrackDataOptionAvailable} listener will be
     * invoked.
     * </p>
     *
     * @return  {@code true} if the reader is ready to accept additional commands and {@code false}
     *          if the request queue is full.
     */
    public boolean getTrackDataOption() {
        byte[] command = new byte[] {
            (byte)0xFC
        };
        return sendCommand(command);
    }

    /**
     * Sets the track data option <var>trackDataOption</var> to the reader.
     *
     * <p>
     * The following track data options are supported by the reader:
     * </p>
     *
     * <ul>
     * <li><var>TRACK_DATA_OPTION_ENCRYPTED_TRACK1</var> - Encrypted track 1 data</li>
     * <li><var>TRACK_DATA_OPTION_ENCRYPTED_TRACK2</var> - Encrypted track 2 data</li>
     * <li><var>TRACK_DATA_OPTION_MASKED_TRACK1</var> - Masked track 1 data</li>
     * <li><var>TRACK_DATA_OPTION_MASKED_TRACK2</var> - Masked track 2 data</li>
     * </ul>
     *
     * @param   trackDataOption
     *          the track data option.
     *
     * @return  {@code true} if the reader is ready to accept additional commands and {@code false}
     *          if the request queue is full.
     */
    public boolean setTrackDataOption(int trackDataOption) {
        byte[] buffer = new byte[16];
        byte[] command = new byte[17];

        if ((trackDataOption & TRACK_DATA_OPTION_ENCRYPTED_TRACK1) != 0) {
            buffer[0] = 0x5A;
        }
        if ((trackDataOption & TRACK_DATA_OPTION_ENCRYPTED_TRACK2) != 0) {
            buffer[1] = 0x5A;
        }
        if ((trackDataOption & TRACK_DATA_OPTION_MASKED_TRACK1) != 0) {
            buffer[2] = 0x5A;
        }
        if ((trackDataOption & TRACK_DATA_OPTION_MASKED_TRACK2) != 0) {
            buffer[3] = 0x5A;
        }
        buffer[4] = (byte)0xF4;
        buffer[5] = (byte)0x86;
        buffer[6] = (byte)0x3B;
        buffer[7] = (byte)0x87;

        try {
            encryptAes(sessionKey, buffer, 0, buffer.length, command, 1);
        } catch (GeneralSecurityException e) {
            return false;
        }
        command[0] = (byte)0xFB;
        return sendCommand(command);
    }

    /**
     * Powers on the PICC (contactless card).
     *
     * <p>
     * After the PICC (contactless card) has been powered on with a successful answer to reset
     * (ATR), the {@link OnPiccAtrAvailableListener#onPiccAtrAvailable} listener will be invoked.
     * </p>
     *
     * @param   piccCardType
     *          the PICC card type.
     *
     * @param   options
     *          the options.
     *
     * @return  {@code true} if the reader is ready to accept additional commands and {@code false}
     *          if the request queue is full.
     *
     * @see     #PICC_CARD_TYPE_ISO14443_TYPE_A
     * @see     #PICC_CARD_TYPE_ISO14443_TYPE_B
     * @see     #PICC_CARD_TYPE_FELICA_212KBPS
     * @see     #PICC_CARD_TYPE_FELICA_424KBPS
     * @see     #PICC_CARD_TYPE_AUTO_RATS
     */
    public boolean piccPowerOn(int piccCardType, int options) {
        byte[] command = new byte[3];

        command[0] = (byte)0x80;
        command[1] = (byte)piccCardType;
        command[2] = (byte)options;
        return sendCommand(command);
    }

    /**
     * Transmits the command APDU <var>commandApdu</var> to the PICC (contactless card).
     *
     * <p>
     * After the response APDU has been received from the PICC (contactless card), the
     * {@link OnPiccResponseApduAvailableListener#onPiccResponseApduAvailable} listener will be
     * invoked if a response APDU has been received.
     * </p>
     *
     * @param   piccCardType
     *          the PICC card type.
     *
     * @param   commandApdu
     *          the command APDU.
     *
     * @return  {@code true} if the reader is ready to accept additional commands and {@code false}
     *          if the request queue is full.
     *
     * @see     #PICC_CARD_TYPE_ISO14443_TYPE_A
     * @see     #PICC_CARD_TYPE_ISO14443_TYPE_B
     * @see     #PICC_CARD_TYPE_FELICA_212KBPS
     * @see     #PICC_CARD_TYPE_FELICA_424KBPS
     * @see     #PICC_CARD_TYPE_AUTO_RATS
     */
    public boolean piccTransmit(int piccCardType, byte[] commandApdu) {
        return piccTransmit(piccCardType, commandApdu, 0, commandApdu.length);
    }

    /**
     * Transmits the command APDU <var>commandApdu</var> to the PICC (contactless card).
     *
     * <p>
     * After the response APDU has been received from the PICC (contactless card), the
     * {@link OnPiccResponseApduAvailableListener#onPiccResponseApduAvailable} listener will be
     * invoked if a response APDU has been received.
     * </p>
     *
     * @param   piccCardType
     *          the PICC card type.
     *
     * @param   commandApdu
     *          the command APDU.
     *
     * @param   offset
     *          the position from where the data in the command APDU will be retrieved.
     *
     * @param   length
     *          the number of bytes to be retrieved from the command APDU.
     *
     * @return  {@code true} if the reader is ready to accept additional commands and {@code false}
     *          if the request queue is full.
     *
     * @throws  IllegalArgumentException
     *          if the command APDU is null.
     *
     * @throws  IllegalArgumentException
     *          if the offset is less than zero.
     *
     * @throws  IllegalArgumentException
     *          if the number of bytes is less than or equal to zero.
     *
     * @throws  IllegalArgumentException
     *          if the command APDU length is too short.
     *
     * @see     #PICC_CARD_TYPE_ISO14443_TYPE_A
     * @see     #PICC_CARD_TYPE_ISO14443_TYPE_B
     * @see     #PICC_CARD_TYPE_FELICA_212KBPS
     * @see     #PICC_CARD_TYPE_FELICA_424KBPS
     * @see     #PICC_CARD_TYPE_AUTO_RATS
     */
    public boolean piccTransmit(int piccCardType, byte[] commandApdu, int offset,
        int length) {
        if (commandApdu == null) {
            throw new IllegalArgumentException("The command APDU is null.");
        }
        if (offset < 0) {
            throw new IllegalArgumentException("The offset is less than zero.");
        }
        if (length <= 0) {
            throw new IllegalArgumentException(
                "The number of bytes is less than or equal to zero.");
        }
        if ((offset + length) > commandApdu.length) {
            throw new IllegalArgumentException("The command APDU length is too short.");
        }
        byte[] command = new byte[2 + length];

        command[0] = (byte)0x81;
        command[1] = (byte)piccCardType;
        System.arraycopy(commandApdu, offset, command, 2, length);
        return sendCommand(command);
    }

    /**
     * Powers off the PICC (contactless card).
     *
     * @return  {@code true} if the reader is ready to accept additional commands and {@code false}
     *          if the request queue is full.
     */
    public boolean piccPowerOff() {
        byte[] command = new byte[] {
            (byte)0x82
        };
        return sendCommand(command);
    }

    /**
     * Sets the PICC (contactless) RF field configuration.
     *
     * <p>
     * The RF field configuration length <var>rfConfig</var> shall be exactly 19 bytes.
     * </p>
     *
     * @param   rfConfig
     *          the 19-byte RF field configuration.
     *
     * @return  {@code true} if the reader is ready to accept additional commands and {@code false}
     *          if the request queue is full.
     *
     * @throws  IllegalArgumentException
     *          if the RF field configuration is null.
     *
     * @throws  IllegalArgumentException
     *          if the RF field configuration length is not equal to 19 byte long.
     */
    public boolean setPiccRfConfig(byte[] rfConfig) {
        if (rfConfig == null) {
            throw new IllegalArgumentException("The RF configuration is null.");
        }
        if (rfConfig.length != 19) {
            throw new IllegalArgumentException("The RF configuration length is not equal to 19.");
        }
        byte[] command = new byte[rfConfig.length + 1];

        command[0] = (byte)0x83;
        System.arraycopy(rfConfig, 0, command, 1, rfConfig.length);
        return sendCommand(command);
    }

    /**
     * Controls the power of the card in a particular slot.
     *
     * @param   slotNumber
     *          the slot number.
     *
     * @param   action
     *          the power action.
     *
     * @param   timeout
     *          the timeout.
     *
     * @return  the ATR (answer to reset), or null if not available.
     *
     * @throws  ReaderNotStartedException
     *          if the reader has not started.
     *
     * @throws  RequestQueueFullException
     *          if the request queue is full.
     *
     * @throws  CommunicationTimeoutException
     *          if the reader failed to respond within the given timeout.
     *
     * @throws  CommunicationErrorException
     *          if there is an error occurred during the communication.
     *
     * @throws  RemovedCardException
     *          if the card is removed.
     *
     * @throws  UnresponsiveCardException
     *          if the card has become non-responsive during the operation.
     *
     * @throws  UnsupportedCardException
     *          if the card is not supported.
     *
     * @throws  IllegalArgumentException
     *          if the slot number is not equal to 0.
     *
     * @throws  IllegalArgumentException
     *          if the action is invalid.
     *
     * @throws  IllegalArgumentException
     *          if the timeout is less than zero.
     *
     * @see     #CARD_POWER_DOWN
     * @see     #CARD_COLD_RESET
     * @see     #CARD_WARM_RESET
     */
    public byte[] power(int slotNumber, int action, int timeout) throws
        ReaderNotStartedException,
        RequestQueueFullException,
        CommunicationTimeoutException,
        CommunicationErrorException,
        RemovedCardException,
        UnresponsiveCardException,
        UnsupportedCardException {
        if (slotNumber != 0) {
            throw new IllegalArgumentException("The slot number (" + slotNumber + ") is invalid.");
        }
        if (action < 0 || action > 2) {
            throw new IllegalArgumentException("The action (" + action + ") is invalid.");
        }
        if (timeout < 0) {
            throw new IllegalArgumentException("The timeout (" + timeout + ") is less than zero.");
        }
        synchronized (this) {
            byte[] buffer = null;
            byte[] atr;

            if (!started) {
                throw new ReaderNotStartedException("The reader is not started.");
            }

            apduProtocol.reset();
            try {
                switch (action) {
                case CARD_POWER_DOWN:
                    int slotStatus = ccidSession.getSlotStatus(slotNumber, timeout);
                    if (slotStatus == 2) { /* No card in the slot */
                        cardState.setState(CARD_ABSENT);
                    } else {
                        cardState.setState(CARD_PRESENT);
                    }
                    break;

                case CARD_COLD_RESET:
                    ccidSession.getSlotStatus(slotNumber, timeout);
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                    }
                    /* No break */

                case CARD_WARM_RESET:
                    atr = ccidSession.resetCard(slotNumber, 0, timeout);
                    apduProtocol.setAtr(atr);
                    apduProtocol.apply();
                    if (cardState.getState() == CARD_SPECIFIC) {
                        ccidSession.negotiateProtocol(slotNumber, apduProtocol, timeout);
                    }
                    if (atr.length > 0) {
                        buffer = new byte[atr.length];
                        System.arraycopy(atr, 0, buffer, 0, atr.length);
                    }
                    break;
                }
                return buffer;
            } catch (RemovedCardException e) {
                cardState.setState(CARD_ABSENT);
                throw e;
            }
        }
    }

    /**
     * Sets the current protocol type for the card.
     *
     * @param   slotNumber
     *          the slot number.
     *
     * @param   preferredProtocols
     *          the preferred protocol types.
     *
     * @param   timeout
     *          the timeout.
     *
     * @return  the active protocol type (<var>PROTOCOL_T0</var> or
     *          <var>PROTOCOL_T1</var>).
     *
     * @throws  ReaderNotStartedException
     *          if the reader has not started.
     *
     * @throws  ProtocolMismatchException
     *          if the preferred protocols does not match with the card.
     *
     * @throws  InvalidDeviceStateException
     *          if the current state is lower than <var>CARD_NEGOTIABLE</var>.
     *
     * @throws  RequestQueueFullException
     *          if the request queue is full.
     *
     * @throws  CommunicationTimeoutException
     *          if the reader failed to respond within the given timeout.
     *
     * @throws  CommunicationErrorException
     *          if there is an error occurred during the communication.
     *
     * @throws  RemovedCardException
     *          if the card is removed.
     *
     * @throws  UnresponsiveCardException
     *          if the card has become non-responsive during the operation.
     *
     * @throws  UnsupportedCardException
     *          if the card is not supported.
     *
     * @throws  IllegalArgumentException
     *          if the slot number is not equal to 0.
     *
     * @throws  IllegalArgumentException
     *          if the preferred protocols is invalid.
     *
     * @throws  IllegalArgumentException
     *          if the timeout is less than zero.
     *
     * @see     #PROTOCOL_OPTIMAL
     * @see     #PROTOCOL_T0
     * @see     #PROTOCOL_T1
     */
    public int setProtocol(int slotNumber, int preferredProtocols, int timeout) throws
        ReaderNotStartedException,
        ProtocolMismatchException,
        InvalidDeviceStateException,
        RequestQueueFullException,
        CommunicationTimeoutException,
        CommunicationErrorException,
        RemovedCardException,
        UnresponsiveCardException,
        UnsupportedCardException {
        if (slotNumber != 0) {
            throw new IllegalArgumentException("The slot number (" + slotNumber + ") is invalid.");
        }
        if ((preferredProtocols & (PROTOCOL_T0 | PROTOCOL_T1)) == 0) {
            throw new IllegalArgumentException(
                "The preferred protocols (" + Integer.toHexString(preferredProtocols) +
                ") is invalid.");
        }
        if (timeout < 0) {
            throw new IllegalArgumentException("The timeout (" + timeout + ") is less than zero.");
        }
        synchronized (this) {
            if (!started) {
                throw new ReaderNotStartedException("The reader is not started.");
            }

            int cardStateValue = cardState.getState();
            int supportedProtocols = apduProtocol.getSupportedProtocols();
            SlotState slotState = apduProtocol.getSlotState();
            ReaderException exception = null;

            if (cardStateValue < CARD_NEGOTIABLE) {
                throw new InvalidDeviceStateException(
                    "The current state is not equal to negotiable.");
            }
            if (cardStateValue != CARD_SPECIFIC) {
                int selectedProtocol;

                /* Select the optimal protocol */
                if (((preferredProtocols & PROTOCOL_T1) != 0) &&
                    ((supportedProtocols & PROTOCOL_T1) != 0)) {
                    selectedProtocol = PROTOCOL_T1;
                } else if (((preferredProtocols & PROTOCOL_T0) != 0) &&
                           ((supportedProtocols & PROTOCOL_T0) != 0)) {
                    selectedProtocol = PROTOCOL_T0;
                } else {
                    throw new ProtocolMismatchException(
                        "The preferred protocols does not match with the card.");
                }

                /* Set whether we should use the default PPS parameters */
                if ((preferredProtocols & PROTOCOL_DEFAULT) != 0) {
                    slotState.setCount(0);
                } else {
                    slotState.setCount(1);
                }

                /* Set the new protocol */
                apduProtocol.apply();
                boolean success = false;
                while (!success) {
                    if ((selectedProtocol & PROTOCOL_T1) != 0) {
                        apduProtocol.setProtocolType(PROTOCOL_T1);
                    } else {
                        apduProtocol.setProtocolType(PROTOCOL_T0);
                    }
                    try {
                        ccidSession.negotiateProtocol(slotNumber, apduProtocol, timeout);
                        success = true;
                        exception = null;
                    } catch (RemovedCardException e) {
                        exception = e;
                        break;
                    } catch (ReaderException e) {
                        success = false;
                        exception = e;
                    }
                    if (success) {
                        apduProtocol.setSizeLimit(slotState.getSizeLimit());
                        apduProtocol.setRetryCount(slotState.getRetryCount());
                    } else {
                        if (slotState.getCount() != 0) {
                            /* Retry with the default parameters after a cold reset */
                            slotState.setCount(0);
                            try {
                                power(slotNumber, CARD_COLD_RESET, timeout);
                            } catch (ReaderException e) {
                                exception = e;
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                }
                if (success) {
                    cardState.setState(CARD_SPECIFIC);
                } else {
                    apduProtocol.setProtocolType(PROTOCOL_UNDEFINED);
                }
            } else if ((apduProtocol.getActiveProtocol() & preferredProtocols) == 0) {
                throw new ProtocolMismatchException(
                    "The preferred protocols does not match with the card.");
            }

            if (exception != null) {
                if (exception instanceof RequestQueueFullException) {
                    throw (RequestQueueFullException) exception;
                }
                if (exception instanceof CommunicationTimeoutException) {
                    throw (CommunicationTimeoutException) exception;
                }
                if (exception instanceof CommunicationErrorException) {
                    throw (CommunicationErrorException) exception;
                }
                if (exception instanceof RemovedCardException) {
                    cardState.setState(CARD_ABSENT);
                    throw (RemovedCardException) exception;
                }
                if (exception instanceof UnresponsiveCardException) {
                    throw (UnresponsiveCardException) exception;
                }
                if (exception instanceof UnsupportedCardException) {
                    throw (UnsupportedCardException) exception;
                }
            }
        }

        return apduProtocol.getActiveProtocol();
    }

    /**
     * Transmits a command to a particular slot.
     *
     * <p>
     * This method expects the ICC card to be in the <var>CARD_SPECIFIC</var> state or else the
     * InvalidDeviceStateException will be thrown. Call the {@link #setProtocol} method to
     * update the state before invoking this method.
     * </p>
     *
     * @param   slotNumber
     *          the slot number.
     *
     * @param   command
     *          the command to be sent to the reader.
     *
     * @param   timeout
     *          the timeout.
     *
     * @return  the response.
     *
     * @throws  ReaderNotStartedException
     *          if the reader has not started.
     *
     * @throws  InvalidDeviceStateException
     *          if the current state is not equal to <var>CARD_SPECIFIC</var> or if the active
     *          protocol is not equal to <var>PROTOCOL_T0</var> or <var>PROTOCOL_T1</var>.
     *
     * @throws  RequestQueueFullException
     *          if the request queue is full.
     *
     * @throws  CommunicationTimeoutException
     *          if the reader failed to respond within the given timeout.
     *
     * @throws  CommunicationErrorException
     *          if there is an error occurred during the communication.
     *
     * @throws  RemovedCardException
     *          if the card is removed.
     *
     * @throws  CardTimeoutException
     *          if the card has timed out.
     *
     * @throws  IllegalArgumentException
     *          if the slot number is not equal to 0.
     *
     * @throws  IllegalArgumentException
     *          if the command is null.
     *
     * @throws  IllegalArgumentException
     *          if the command length is equal to zero.
     *
     * @throws  IllegalArgumentException
     *          if the timeout is less than zero.
     */
    public byte[] transmit(int slotNumber, byte[] command, int timeout) throws
        ReaderNotStartedException,
        InvalidDeviceStateException,
        RequestQueueFullException,
        CommunicationTimeoutException,
        CommunicationErrorException,
        RemovedCardException,
        CardTimeoutException {
        if (slotNumber != 0) {
            throw new IllegalArgumentException("The slot number (" + slotNumber + ") is invalid.");
        }
        if (command == null) {
            throw new IllegalArgumentException("The command is null.");
        }
        if (command.length == 0) {
            throw new IllegalArgumentException("The command length is equal to zero.");
        }
        if (timeout < 0) {
            throw new IllegalArgumentException("The timeout (" + timeout + ") is less than zero.");
        }
        synchronized (this) {
            if (!started) {
                throw new ReaderNotStartedException("The reader is not started.");
            }
            if (cardState.getState() != CARD_SPECIFIC) {
                throw new InvalidDeviceStateException(
                    "The current state is not equal to specific.");
            }
            if (apduProtocol.getActiveProtocol() == PROTOCOL_UNDEFINED) {
                throw new InvalidDeviceStateException(
                    "The active protocol is not equal to either T=0 or T=1.");
            }
            try {
                return ccidSession.transceiveData(slotNumber, command, timeout);
            } catch (RemovedCardException e) {
                cardState.setState(CARD_ABSENT);
                throw e;
            }
        }
    }

    /**
     * Sends a control command to a particular slot for vendor-specific interactions with the
     * reader.
     *
     * @param   slotNumber
     *          the slot number.
     *
     * @param   controlCode
     *          the control code for the operation. This value identifies the specific operation
     *          that the reader is to perform.
     *
     * @param   command
     *          the command buffer.
     *
     * @param   timeout
     *          the timeout.
     *
     * @return  the response.
     *
     * @throws  ReaderNotStartedException
     *          if the reader has not started.
     *
     * @throws  RequestQueueFullException
     *          if the request queue is full.
     *
     * @throws  CommunicationTimeoutException
     *          if the reader failed to respond within the given timeout.
     *
     * @throws  CommunicationErrorException
     *          if there is an error occurred during the communication.
     *
     * @throws  RemovedCardException
     *          if the card is removed.
     *
     * @throws  CardTimeoutException
     *          if the card has timed out.
     *
     * @throws  IllegalArgumentException
     *          if the slot number is not equal to 0.
     *
     * @throws  IllegalArgumentException
     *          if the command is null.
     *
     * @throws  IllegalArgumentException
     *          if the command length is equal to zero.
     *
     * @throws  IllegalArgumentException
     *          if the timeout is less than zero.
     *
     * @see     #IOCTL_CCID_ESCAPE
     * @see     #IOCTL_CCID_XFR_BLOCK
     */
    public byte[] control(int slotNumber, int controlCode, byte[] command, int timeout) throws
        ReaderNotStartedException,
        RequestQueueFullException,
        CommunicationTimeoutException,
        CommunicationErrorException,
        RemovedCardException,
        CardTimeoutException {
        if (slotNumber != 0) {
            throw new IllegalArgumentException("The slot number (" + slotNumber + ") is invalid.");
        }
        if (command == null) {
            throw new IllegalArgumentException("The command is null.");
        }
        if (command.length == 0) {
            throw new IllegalArgumentException("The command length is equal to zero.");
        }
        if (timeout < 0) {
            throw new IllegalArgumentException("The timeout (" + timeout + ") is less than zero.");
        }
        synchronized (this) {
            if (!started) {
                throw new ReaderNotStartedException("The reader is not started.");
            }
            byte[] buffer;
            switch (controlCode) {
            case IOCTL_CCID_ESCAPE:
                buffer = ccidSession.sendEscape(slotNumber, command, timeout);
                break;

            case IOCTL_CCID_XFR_BLOCK:
                buffer = ccidSession.transceiveData(slotNumber, command, timeout);
                break;

            default:
                throw new IllegalArgumentException("The control code (" + controlCode +
                    ") is invalid.");
            }
            return buffer;
        }
    }

    /**
     * Updates the card state.
     *
     * @param   slotNumber
     *          the slot number.
     *
     * @param   timeout
     *          the timeout.
     *
     * @throws  ReaderNotStartedException
     *          if the reader has not started.
     *
     * @throws  RequestQueueFullException
     *          if the request queue is full.
     *
     * @throws  CommunicationTimeoutException
     *          if the reader failed to respond within the given timeout.
     *
     * @throws  CommunicationErrorException
     *          if there is an error occurred during the communication.
     *
     * @throws  IllegalArgumentException
     *          if the slot number is not equal to 0.
     */
    public void updateCardState(int slotNumber, int timeout) throws
        ReaderNotStartedException,
        RequestQueueFullException,
        CommunicationTimeoutException,
        CommunicationErrorException {
        if (slotNumber != 0) {
            throw new IllegalArgumentException("The slot number (" + slotNumber + ") is invalid.");
        }
        synchronized (this) {
            if (!started) {
                cardState.setState(CARD_UNKNOWN);
                throw new ReaderNotStartedException("The reader is not started.");
            }
            int iccStatus;
            try {
                iccStatus = ccidSession.getSlotState(slotNumber, timeout);
            } catch (RequestQueueFullException e) {
                cardState.setState(CARD_UNKNOWN);
                throw e;
            } catch (CommunicationTimeoutException e) {
                cardState.setState(CARD_UNKNOWN);
                throw e;
            } catch (CommunicationErrorException e) {
                cardState.setState(CARD_UNKNOWN);
                throw e;
            }
            switch (iccStatus) {
            case 0:
            case 1:
                /* Card present */
                if (cardState.getState() <= CARD_ABSENT) {
                    cardState.setState(CARD_PRESENT);
                }
                break;

            case 2:
                /* Card absent */
                cardState.setState(CARD_ABSENT);
                break;

            default:
                cardState.setState(CARD_UNKNOWN);
                break;
            }
        }
    }

    /**
     * Gets the ATR (answer to reset) of the card.
     *
     * @param   slotNumber
     *          the slot number.
     *
     * @return  the ATR if available, null otherwise.
     *
     * @throws  IllegalArgumentException
     *          if the slot number is not equal to 0.
     */
    public byte[] getAtr(int slotNumber) {
        if (slotNumber != 0) {
            throw new IllegalArgumentException("The slot number (" + slotNumber + ") is invalid.");
        }
        synchronized (this) {
            byte[] atr = apduProtocol.getAtr();
            byte[] buffer = null;
            if (atr != null && atr.length > 0) {
                buffer = new byte[atr.length];
                System.arraycopy(atr, 0, buffer, 0, atr.length);
            }
            return buffer;
        }
    }

    /**
     * Gets the card state.
     *
     * @param   slotNumber
     *          the slot number.
     *
     * @return  one of the following states: <var>CARD_UNKNOWN</var>, <var>CARD_ABSENT</var>,
     *          <var>CARD_PRESENT</var>, <var>CARD_SWALLOWED</var>, <var>CARD_POWERED</var>,
     *          <var>CARD_NEGOTIABLE</var>, or <var>CARD_SPECIFIC</var>.
     *
     * @throws  IllegalArgumentException
     *          if the slot number is not equal to 0.
     *
     * @see     #getProtocol(int)
     */
    public int getCardState(int slotNumber) {
        if (slotNumber != 0) {
            throw new IllegalArgumentException("The slot number (" + slotNumber + ") is invalid.");
        }
        synchronized (this) {
            return cardState.getState();
        }
    }

    /**
     * Gets the current protocol type for the card.
     *
     * @param   slotNumber
     *          the slot number.
     *
     * @return  the active protocol type (<var>PROTOCOL_T0</var> or
     *          <var>PROTOCOL_T1</var>).
     *
     * @throws  IllegalArgumentException
     *          if the slot number is not equal to 0.
     *
     * @see     #getCardState(int)
     * @see     #PROTOCOL_T0
     * @see     #PROTOCOL_T1
     */
    public int getProtocol(int slotNumber) {
        if (slotNumber != 0) {
            throw new IllegalArgumentException("The slot number (" + slotNumber + ") is invalid.");
        }
        synchronized (this) {
            return apduProtocol.getActiveProtocol();
        }
    }

    /* Commands */

    /**
     * Sends the command to the reader.
     *
     * @param   command
     *          the byte array that contains the command data.
     *
     * @return  {@code true} if the reader is ready to accept additional commands and {@code false}
     *          if the request queue is full.
     */
    public boolean sendCommand(byte[] command) {
        return sendCommand(command, 0, command.length);
    }

    /**
     * Sends the command to the reader.
     *
     * <p>
     * The command bytes are pointed to by the offset <var>offset</var> and the number of bytes
     * <var>byteCount</var>.
     * </p>
     *
     * @param   command
     *          the byte array containing the command data.
     *
     * @param   offset
     *          the position from where the data will be retrieved.
     *
     * @param   byteCount
     *          the number of bytes to send.
     *
     * @return  {@code true} if the reader is ready to accept additional commands and {@code false}
     *          if the request queue is full.
     */
    public boolean sendCommand(byte[] command, int offset, int byteCount) {
        byte[] buffer = createFrame(command, offset, byteCount);
        boolean result = false;

        if (buffer != null) {
            result = sendFrame(buffer);
        }

        return result;
    }

    /**
     * Creates the frame buffer from a command buffer.
     *
     * @param   command
     *          the byte array that contains the command data.
     *
     * @return  the command frame buffer.
     */
    public byte[] createFrame(byte[] command) {
        return createFrame(command, 0, command.length);
    }

    /**
     * Creates the frame buffer from a command buffer.
     *
     * <p>
     * The command bytes are pointed to by the offset <var>offset</var> and the number of bytes
     * <var>byteCount</var>.
     * </p>
     *
     * @param   command
     *          the byte array that contains the command data.
     *
     * @param   offset
     *          the position from where the data will be retrieved.
     *
     * @param   byteCount
     *          the number of bytes to send.
     *
     * @return  the command frame buffer.
     */
    public byte[] createFrame(byte[] command, int offset, int byteCount) {
        byte[] buffer = null;

        if (command != null && offset >= 0 && byteCount >= 0 &&
            (offset + byteCount) <= command.length) {
            int frameSize = 1 + 2 + byteCount + 2;
            int pos = 0;

            buffer = new byte[frameSize];
            buffer[pos++] = (byte)'#';
            buffer[pos++] = (byte)((byteCount + 2) >> 8);
            buffer[pos++] = (byte)(byteCount + 2);
            System.arraycopy(command, offset, buffer, pos, byteCount);
            pos += byteCount;

            CRC16 checksum = new CRC16();
            checksum.update(buffer, 0, pos);
            final long checksumValue = checksum.getValue();
            buffer[pos++] = (byte)((checksumValue >> 8) & 0xFF);
            buffer[pos++] = (byte)(checksumValue & 0xFF);
        }
        return buffer;
    }

    /**
     * Sends the frame buffer to the reader.
     *
     * @param   frame
     *          the frame buffer.
     *
     * @return  {@code true} if the reader is ready to accept additional commands and {@code false}
     *          if the request queue is full, the reader is not started or the method argument is
     *          null.
     */
    public boolean sendFrame(byte[] frame) {
        boolean result = false;

        if (frame == null) {
            return result;
        }
        synchronized (this) {
            if (!started) {
                return result;
            }
            PayloadHolder payload = new PayloadHolder();
            payload.setData(frame);
            synchronized (sendQueue) {
                result = sendQueue.offer(payload);
            }
            return result;
        }
    }

    /**
     * Verifies the checksum (CRC-16) in the data.
     *
     * @param   data
     *          the byte array that contains the data.
     *
     * @return  {@code true} if the data checksum is correct and {@code false} otherwise.
     */
    public boolean verifyData(byte[] data) {
        return verifyData(data, 0, data.length);
    }

    /**
     * Verifies the checksum (CRC-16) in the data.
     *
     * <p>
     * The data bytes are pointed to by the offset <var>offset</var> and the number of bytes
     * <var>byteCount</var>.
     * </p>
     *
     * @param   data
     *          the byte array containing the data.
     *
     * @param   offset
     *          the position from where the data will be retrieved.
     *
     * @param   byteCount
     *          the number of bytes to verify.
     *
     * @return  {@code true} if the data checksum is correct and {@code false} otherwise.
     */
    public boolean verifyData(byte[] data, int offset, int byteCount) {
        if (data == null || offset < 0 || byteCount < 3 || (offset + byteCount) > data.length) {
            return false;
        }
        CRC16 checksum = new CRC16();
        checksum.update(data, offset, byteCount - 2);
        final long checksumValue1 = (data[offset + byteCount - 2] & 0xFF);
        final long checksumValue2 = (data[offset + byteCount - 1] & 0xFF);
        final long checksumValue = checksumValue1 | (checksumValue2 << 8);

        return (checksum.getValue() == checksumValue);
    }

    private void dispatchFrame(final byte[] frame) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (frame.length > 5 && verifyData(frame)) {
                    switch (frame[3] & 0xFF) {
                    case 0x59:
                        if (trackDataNotificationListener != null) {
                            trackDataNotificationListener.onTrackDataNotification(
                                AudioJackReader.this);
                        }
                        break;

                    case 0x50:
                        if (trackDataAvailableListener != null && frame.length > 135) {
                            TrackData trackData = new AesTrackData(frame);
                            trackDataAvailableListener.onTrackDataAvailable(
                                AudioJackReader.this, trackData);
                        }
                        break;

                    case 0x51:
                        if (trackDataAvailableListener != null && frame.length > 4) {
                            TrackData trackData = new DukptTrackData(frame);
                            trackDataAvailableListener.onTrackDataAvailable(
                                AudioJackReader.this, trackData);
                        }
                        break;

                    case 0x80:
                        if (statusAvailableListener != null && frame.length > 5) {
                            Status status = new Status(frame);
                            statusAvailableListener.onStatusAvailable(AudioJackReader.this, status);
                        }
                        break;

                    case 0x81:
                        if (firmwareVersionAvailableListener != null) {
                            String firmwareVersion = "";
                            int firmwareStartPos = 4;
                            /* Header (3) + response code (1) + checksum (2) */
                            int firmwareLength = frame.length - 3 - 1 - 2;
                            if (firmwareLength > 0) {
                                try {
                                    firmwareVersion = new String(frame, firmwareStartPos,
                                        firmwareLength, "US-ASCII");
                                } catch (UnsupportedEncodingException e) {
                                }
                                firmwareVersionAvailableListener.onFirmwareVersionAvailable(
                                    AudioJackReader.this, firmwareVersion.trim());
                            }
                        }
                        break;

                    case 0x82:
                        if (resultAvailableListener != null && frame.length > 4) {
                            Result result = new Result(frame);
                            resultAvailableListener.onResultAvailable(AudioJackReader.this, result);
                        }
                        if (frame.length> 4) {
                            synchronized (lock) {
                                resultReceived = true;
                                lock.notifyAll();
                            }
                        }
                        break;

                    case 0x90:
                        if (customIdAvailableListener != null && frame.length > 13) {
                            byte[] customId = new byte[10];
                            System.arraycopy(frame, 4, customId, 0, 10);
                            customIdAvailableListener.onCustomIdAvailable(AudioJackReader.this,
                                customId);
                        }
                        break;

                    case 0x91:
                        if (dukptOptionAvailableListener != null && frame.length > 4) {
                            boolean isEnabled = false;
                            if (frame[4] != 0x00) {
                                isEnabled = true;
                            }
                            dukptOptionAvailableListener.onDukptOptionAvailable(
                                AudioJackReader.this, isEnabled);
                        }
                        break;

                    case 0x92:
                        if (frame.length > 19) { /* Header + 16-byte reply */
                            synchronized (lock) {
                                System.arraycopy(frame, 4, keyReply, 0, keyReply.length);
                                keyReplyReceived = true;
                                lock.notifyAll();
                            }
                        }
                        break;

                    case 0x93:
                        if (frame.length > 19) { /* Header + 16-byte reply */
                            synchronized (lock) {
                                System.arraycopy(frame, 4, secondReply, 0, secondReply.length);
                                secondReplyReceived = true;
                                lock.notifyAll();
                            }
                        }
                        break;

                    case 0x94:
                        if (deviceIdAvailableListener != null && frame.length > 11) {
                            byte[] deviceId = new byte[8];
                            System.arraycopy(frame, 4, deviceId, 0, 8);
                            deviceIdAvailableListener.onDeviceIdAvailable(AudioJackReader.this,
                                deviceId);
                        }
                        break;

                    case 0x95:
                        if (trackDataOptionAvailableListener != null && frame.length > 7) {
                            int trackDataOptions = 0;
                            if (frame[4] != 0x00) {
                                trackDataOptions |= TRACK_DATA_OPTION_ENCRYPTED_TRACK1;
                            }
                            if (frame[5] != 0x00) {
                                trackDataOptions |= TRACK_DATA_OPTION_ENCRYPTED_TRACK2;
                            }
                            if (frame[6] != 0x00) {
                                trackDataOptions |= TRACK_DATA_OPTION_MASKED_TRACK1;
                            }
                            if (frame[7] != 0x00) {
                                trackDataOptions |= TRACK_DATA_OPTION_MASKED_TRACK2;
                            }
                            trackDataOptionAvailableListener.onTrackDataOptionAvailable(
                                AudioJackReader.this, trackDataOptions);
                        }
                        break;

                    case 0xA0:
                        if (piccAtrAvailableListener != null) {
                            int atrStartPos = 4;
                            /* Header (3) + response code (1) + checksum (2) */
                            int atrLength = frame.length - 3 - 1 - 2;
                            if (atrLength > 0) {
                                byte[] atr = new byte[atrLength];
                                System.arraycopy(frame, atrStartPos, atr, 0, atrLength);
                                piccAtrAvailableListener.onPiccAtrAvailable(AudioJackReader.this,
                                    atr);
                            }
                        }
                        break;

                    case 0xA1:
                        if (piccResponseApduAvailableListener != null) {
                            int responseApduStartPos = 4;
                            /* Header (3) + response code (1) + checksum (2) */
                            int responseApduLength = frame.length - 3 - 1 - 2;
                            if (responseApduLength > 0) {
                                byte[] responseApdu = new byte[responseApduLength];
                                System.arraycopy(frame, responseApduStartPos, responseApdu, 0,
                                    responseApduLength);
                                piccResponseApduAvailableListener.onPiccResponseApduAvailable(
                                    AudioJackReader.this, responseApdu);
                            }
                        }
                        break;

                    default:
                        ccidSession.onResponseReceived(frame);
                        break;
                    }
                }
            }
        }).start();

        if (rawDataAvailableListener != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (rawDataAvailableListener != null) {
                        rawDataAvailableListener.onRawDataAvailable(AudioJackReader.this, frame);
                    }
                }
            }).start();
        }
    }

    private int requestAuthChallenge(byte[] readerKey, byte[] masterKey) {
        int error;
        byte[] command = new byte[] {
            0x70
        };
        keyReplyReceived = false;
        resultReceived = false;
        sendCommand(command);
        synchronized (lock) {
            if (!keyReplyReceived && !resultReceived) {
                try {
                    lock.wait(5000);
                } catch (InterruptedException e) {
                }
            }
            if (keyReplyReceived) {
                try {
                    decryptAes(masterKey, keyReply, 0, keyReply.length, readerKey, 0);
                    error = AUTH_ERROR_SUCCESS;
                } catch (GeneralSecurityException e) {
                    error = AUTH_ERROR_FAILURE;
                }
            } else if (!resultReceived) {
                error = AUTH_ERROR_TIMEOUT;
            } else {
                error = AUTH_ERROR_FAILURE;
            }
            keyReplyReceived = false;
            resultReceived = false;
        }
        return error;
    }

    private int exchangeAuthKeys(byte[] randomKey, byte[] readerKey, byte[] readerRandomKey,
        byte[] masterKey) {
        byte[] buffer = new byte[32];
        byte[] command = new byte[33]; /* Header = 1 byte */
        int error = AUTH_ERROR_FAILURE;

        command[0] = 0x71;
        System.arraycopy(randomKey, 0, buffer, 0, 16);
        System.arraycopy(readerKey, 0, buffer, 16, 16);
        try {
            decryptAes(masterKey, buffer, 0, buffer.length, command, 1);
            error = AUTH_ERROR_SUCCESS;
        } catch (GeneralSecurityException e) {
        }
        if (error == AUTH_ERROR_SUCCESS) {
            secondReplyReceived = false;
            resultReceived = false;
            sendCommand(command);
            synchronized (lock) {
                if (!secondReplyReceived && !resultReceived) {
                    try {
                        lock.wait(5000);
                    } catch (InterruptedException e) {
                    }
                }
                if (secondReplyReceived) {
                    try {
                        decryptAes(masterKey, secondReply, 0, secondReply.length, readerRandomKey,
                            0);
                        error = AUTH_ERROR_SUCCESS;
                    } catch (GeneralSecurityException e) {
                        error = AUTH_ERROR_FAILURE;
                    }
                } else if (!resultReceived) {
                    error = AUTH_ERROR_TIMEOUT;
                } else {
                    error = AUTH_ERROR_FAILURE;
                }
                secondReplyReceived = false;
                resultReceived = false;
            }
        }
        return error;
    }

    @SuppressLint("TrulyRandom")
    private static int encryptAes(byte[] key, byte[] src, int srcOffset, int byteCount,
        byte[] dest, int destOffset) throws GeneralSecurityException {
        SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[] {
            (byte) 0x00, (byte) 0x00,(byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00,(byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00,(byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00,(byte) 0x00, (byte) 0x00 });
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
        return cipher.doFinal(src, srcOffset, byteCount, dest, destOffset);
    }

    private static int decryptAes(byte[] key, byte[] src, int srcOffset, int byteCount,
        byte[] dest, int destOffset) throws GeneralSecurityException {
        SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[] {
            (byte) 0x00, (byte) 0x00,(byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00,(byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00,(byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00,(byte) 0x00, (byte) 0x00 });
        cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
        return cipher.doFinal(src, 0, byteCount, dest, destOffset);
    }

    static final class SignalState {
        public static final int IDLE = 1;
        public static final int BIT_OUT = 2;
        public static final int BYTE_WAIT = 3;
        private static final int ACK_WAIT = 4;
        private static final int SEND_END = 5;
        private static final int FINISHED = 6;

        private static final int[] stateValues = new int[] {
            IDLE, BIT_OUT, BYTE_WAIT, ACK_WAIT, SEND_END, FINISHED
        };

        public static int[] copyValues() {
            return stateValues.clone();
        }

        protected SignalState() {
        }
    }

}
