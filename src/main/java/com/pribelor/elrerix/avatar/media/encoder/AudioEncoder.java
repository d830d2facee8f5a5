/*
 * Sets up an AAC-LC encoder for mono 44.1 kHz sound and, once recording starts, runs a microphone
 * thread that reads PCM chunks. Each chunk goes to MediaEncoder.encode with the current time, and
 * then frameAvailableSoon wakes the encoder thread to drain. prepare must run before
 * startRecording, because encode returns early while the codec is null. The reading thread ends
 * once capture stops, a stop is requested, or the end of stream is queued. It then stops and
 * releases its AudioRecord.
 */
package com.pribelor.elrerix.avatar.media.encoder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Records the microphone (mono 16-bit PCM at 44.1 kHz) and encodes it as AAC at 64 kbps.
 */
public class AudioEncoder extends MediaEncoder {

    private static final String MIME_TYPE = "audio/mp4a-latm";
    private static final int SAMPLE_RATE = 44100;
    private static final int BIT_RATE = 64000;
    private static final int SAMPLES_PER_FRAME = 1024;
    private static final int FRAMES_PER_BUFFER = 25;

    private AudioThread audioThread;

    public AudioEncoder(MuxerWrapper muxer, EncoderListener listener) {
        super(muxer, listener);
    }

    @Override
    void prepare() throws IOException {
        // Reset so that a new recording is not cut short by the end-of-stream flag of an earlier
        // one.
        isEOS = false;
        MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        mediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mediaCodec.start();
        if (listener != null) {
            listener.onPrepared(this);
        }
    }

    @Override
    void startRecording() {
        super.startRecording();
        // Only one reading thread per encoder; release() clears the reference.
        if (audioThread == null) {
            audioThread = new AudioThread();
            audioThread.start();
        }
    }

    @Override
    protected void release() {
        // Only the reference is dropped; the thread itself ends through its loop condition, which
        // release() makes false by clearing isCapturing.
        audioThread = null;
        super.release();
    }

    /**
     * Reads the microphone while capturing and feeds the encoder.
     */
    private class AudioThread extends Thread {
        @Override
        public void run() {
            // Urgent-audio priority keeps reads from falling behind the microphone.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // 1024 * 25 = 25600 bytes, or the platform minimum if that is larger.
            int bufferSize = Math.max(SAMPLES_PER_FRAME * FRAMES_PER_BUFFER, minBufferSize);
            AudioRecord record;
            try {
                record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            try {
                // A constructed AudioRecord can still be uninitialized; returning here still runs
                // the release below.
                if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                    return;
                }
                // AudioRecord.read(ByteBuffer, int) needs a direct buffer.
                ByteBuffer buf = ByteBuffer.allocateDirect(SAMPLES_PER_FRAME);
                record.startRecording();
                try {
                    while (isCapturing && !requestStop && !isEOS) {
                        buf.clear();
                        // Reads at most 1024 bytes per call.
                        int read = record.read(buf, SAMPLES_PER_FRAME);
                        if (read > 0) {
                            buf.position(0);
                            // Position and limit frame exactly the bytes read, which encode copies
                            // from.
                            buf.limit(read);
                            encode(buf, read, getPTSUs());
                            frameAvailableSoon();
                        }
                    }
                    // A last wake-up; it only has an effect while capture is on and no stop is
                    // pending.
                    frameAvailableSoon();
                } finally {
                    // The recorder is stopped before it is released, even if encoding throws.
                    record.stop();
                }
            } finally {
                record.release();
            }
        }
    }
}
