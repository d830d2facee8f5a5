/*
 * Records mono 16-bit PCM from the microphone and encodes it to AAC on its own thread, handing
 * each encoded chunk to a MediaMuxerRunnable that is held only weakly. run() loops until
 * requestStop sets stopRequested. While encoderReady is false it tears down and rebuilds the
 * encoder and the AudioRecord; otherwise it reads up to 1024 bytes and passes them to encodeFrame.
 * encodeFrame queues that input, drains the encoder, reports the output format to the muxer as the
 * audio track and enqueues copies of the encoded samples. invalidateEncoder only clears
 * encoderReady, so the rebuild always happens on this thread.
 */
package com.pribelor.elrerix.avatar.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public class AudioEncoderThread extends Thread {
    private static final String TAG = AudioEncoderThread.class.getSimpleName();
    private static final String MIME_TYPE = "audio/mp4a-latm";
    private static final int SAMPLE_RATE = 44100;
    private static final int BIT_RATE = 64000;
    private static final int[] AUDIO_SOURCES = {MediaRecorder.AudioSource.DEFAULT};

    private static final int DEQUEUE_TIMEOUT_US = 10000;
    private static final int MAX_BUFFER_COUNT = 25;
    /**
     * One read and one encoder input of 1024 bytes holds 512 mono 16-bit samples, about 11.6 ms at
     * 44100 Hz; 25 of them, 25600 bytes, is the preferred AudioRecord buffer.
     */
    private static final int BUFFER_SIZE = 1024;


    private MediaCodec encoder;
    private MediaCodecInfo codecInfo;
    private AudioRecord recorder;
    private MediaCodec.BufferInfo bufferInfo;
    private MediaFormat format;
    private final Object lock = new Object();
    private volatile boolean stopRequested = false;
    private volatile boolean encoderReady = false;
    private long lastPresentationTimeUs = 0;

    private WeakReference<MediaMuxerRunnable> muxerRef;

    AudioEncoderThread(WeakReference<MediaMuxerRunnable> muxerRef) {
        this.muxerRef = muxerRef;
        bufferInfo = new MediaCodec.BufferInfo();
        bufferInfo.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
        configureFormat();
    }

    /**
     * Scans every codec the platform lists and returns the first encoder whose supported types
     * match the MIME type ignoring case, or null when none does.
     */
    static MediaCodecInfo findEncoder(String mimeType) {
        int info = 0;
        int numCodecs = MediaCodecList.getCodecCount();
        for (; info < numCodecs; info++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(info);
            if (!codecInfo.isEncoder()) {
                continue;
            }
            String[] types = codecInfo.getSupportedTypes();
            int i = 0;
            for (int j = types.length; i < j; i++) {
                if (types[i].equalsIgnoreCase(mimeType)) {
                    return codecInfo;
                }
            }
        }
        return null;
    }

    /**
     * Builds the AAC format (mono, 44100 Hz, 64 kbit/s) only when some encoder supports the MIME
     * type; otherwise format stays null.
     */
    private void configureFormat() {
        codecInfo = findEncoder(MIME_TYPE);
        if (codecInfo != null) {
            format = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, 1);
            format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
            format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
            format.setInteger(MediaFormat.KEY_SAMPLE_RATE, SAMPLE_RATE);
        }
    }

    /**
     * Does work only when releaseCodecs has left encoder null: the codec is configured and started
     * before the recorder, and encoderReady is set last so run() starts reading only once both
     * exist.
     */
    private void startEncoder() throws IOException {
        if (encoder == null) {
            encoder = MediaCodec.createEncoderByType(MIME_TYPE);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            startRecorder();
            encoderReady = true;
        }
    }

    /**
     * Stops the recorder before the encoder, so no more input is read for a codec about to be
     * released; clearing encoderReady makes the loop in run() rebuild both on its next pass.
     */
    private void releaseCodecs() {
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
            }
        }
        if (encoder != null) {
            encoder.stop();
            encoder.release();
            encoder = null;
        }
        encoderReady = false;
    }

    /**
     * Only flags the encoder as stale; run() sees the cleared flag on its next pass and releases
     * and recreates the codec and recorder on its own thread.
     */
    public synchronized void invalidateEncoder() {
        encoderReady = false;
    }

    private void startRecorder() {
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
        }

        // This runs on run()'s thread, so the reading loop itself gets the urgent-audio priority.
        android.os.Process.setThreadPriority(
                android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        try {
            int min_buffer_size = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // Uses 25600 bytes unless the platform minimum is larger; then the minimum is rounded
            // up to the next multiple of 1024 and doubled, e.g. a minimum of 30000 gives (29 + 1)
            // * 1024 * 2 = 61440.
            int buffer_size = BUFFER_SIZE * MAX_BUFFER_COUNT;
            if (buffer_size < min_buffer_size)
                buffer_size = ((min_buffer_size / BUFFER_SIZE) + 1) * BUFFER_SIZE * 2;


            recorder = null;
            for (int source : AUDIO_SOURCES) {
                try {
                    recorder = new AudioRecord(source, SAMPLE_RATE,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buffer_size);
                    // A constructor that succeeds can still leave the recorder uninitialized, so
                    // the state is checked and such a recorder is dropped in favour of the next
                    // source.
                    if (recorder.getState() != AudioRecord.STATE_INITIALIZED)
                        recorder = null;
                } catch (Exception e) {
                    recorder = null;
                }
                if (recorder != null)
                    break;
            }
        } catch (final Exception e) {
        }
        if (recorder != null)
            recorder.startRecording();
    }

    void requestStop() {
        try {
            // run() leaves its loop and releases the codecs on its own thread.
            stopRequested = true;
            synchronized (lock) {
                lock.notify();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void run() {
        ByteBuffer buf = ByteBuffer.allocateDirect(BUFFER_SIZE);
        int readBytes;
        while (!stopRequested) {
            if (!encoderReady) {
                releaseCodecs();
                try {
                    startEncoder();
                } catch (IOException e) {
                    e.printStackTrace();
                    encoderReady = false;
                }
            } else {
                if (recorder != null) {
                    buf.clear();
                    readBytes = recorder.read(buf, BUFFER_SIZE);
                    if (readBytes > 0) {
                        // read(ByteBuffer) writes the data without moving the position, so the
                        // position is set to the byte count and flipped, giving position 0 and
                        // limit readBytes for the put in encodeFrame.
                        buf.position(readBytes);
                        buf.flip();
                        try {
                            encodeFrame(buf, readBytes, nextPresentationTimeUs());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        releaseCodecs();
    }


    /**
     * Feeds one chunk of PCM and then drains whatever output is ready. The input buffer is waited
     * for at most 10 ms; if none frees up, this chunk is dropped. A non-positive size queues an
     * empty end-of-stream buffer instead.
     */
    private void encodeFrame(ByteBuffer data, int byteBuffSize, long nextPresentationTimeUs) {
        if (stopRequested) return;
        ByteBuffer[] buffers = encoder.getInputBuffers();

        final int inputBufferIndex = encoder.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
        if (inputBufferIndex >= 0) {
            final ByteBuffer inputBuffer = buffers[inputBufferIndex];
            inputBuffer.clear();
            if (data != null) {
                inputBuffer.put(data);
            }
            if (byteBuffSize <= 0) {
                encoder.queueInputBuffer(inputBufferIndex, 0, 0, nextPresentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            } else
                encoder.queueInputBuffer(inputBufferIndex, 0, byteBuffSize, nextPresentationTimeUs, 0);
        }
        // Without a live muxer the output is not drained and stays in the codec.
        final MediaMuxerRunnable muxer = muxerRef.get();
        if (muxer == null) return;

        ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
        int encoderStatus;
        // Loops while dequeueOutputBuffer returns a buffer index; the try-again, buffers-changed
        // and format-changed codes are all negative, so any of them ends this pass and remaining
        // output is drained after the next input.
        do {
            encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, DEQUEUE_TIMEOUT_US);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {

                encoderOutputBuffers = encoder.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {

                // The output format carries the codec-specific data and is registered with the
                // muxer as the audio track; the muxer keeps only the first audio format it gets.
                MediaFormat newFormat = encoder.getOutputFormat();
                final MediaMuxerRunnable m = muxerRef.get();
                if (m != null)
                    m.addTrack(MediaMuxerRunnable.TRACK_AUDIO, newFormat);
            } else if (encoderStatus < 0) {
            } else {
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                // Codec-config buffers are not written as samples because the same data already
                // reaches the muxer through the output format.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    bufferInfo.size = 0;
                }
                if (bufferInfo.size != 0 && muxer != null) {
                    // The encoder's own timestamp is replaced by the current clock time, clamped
                    // so it never precedes the last written sample.
                    bufferInfo.presentationTimeUs = nextPresentationTimeUs();
                    // The muxer writes later on its own thread, after the buffer has gone back to
                    // the encoder, so the sample gets its own copy and its own info.
                    encodedData.position(bufferInfo.offset);
                    encodedData.limit(bufferInfo.offset + bufferInfo.size);
                    ByteBuffer copy = ByteBuffer.allocate(bufferInfo.size);
                    copy.put(encodedData).flip();
                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    info.set(0, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags);
                    muxer.enqueueSample(new MediaMuxerRunnable.EncodedSample(MediaMuxerRunnable.TRACK_AUDIO, copy, info));
                    lastPresentationTimeUs = bufferInfo.presentationTimeUs;
                }
                encoder.releaseOutputBuffer(encoderStatus, false);
            }
        } while (encoderStatus >= 0);
    }

    /**
     * Returns System.nanoTime in microseconds, raised to lastPresentationTimeUs when lower: with
     * last = 5000 and now = 4990 the result is 5000, so audio timestamps never go backwards.
     */
    private long nextPresentationTimeUs() {
        long currentPresentationTimeUs = (System.nanoTime() / 1000L);
        if (currentPresentationTimeUs < lastPresentationTimeUs) {
            currentPresentationTimeUs += (lastPresentationTimeUs -
                    currentPresentationTimeUs);
        }
        return currentPresentationTimeUs;
    }

}
