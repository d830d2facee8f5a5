/*
 * Base for one track's encoder. The constructor registers with the muxer, starts a dedicated
 * thread running run(), and blocks until that thread signals it is running. Callers then go
 * through prepare, startRecording, repeated frameAvailableSoon and stopRecording. Each announced
 * frame adds one pending drain, and the thread performs one drain per request. On stop it drains,
 * queues the end of input, drains again and releases. The flags that producers and the thread
 * share are changed under sync. On its first output format, drain adds the track and waits until
 * every registered encoder has started the muxer.
 */
package com.pribelor.elrerix.avatar.media.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

/**
 * One track of a MuxerWrapper: a MediaCodec encoder whose output is drained on this encoder's own
 * thread each time a frame is announced, and written to the muxer.
 */
public abstract class MediaEncoder implements Runnable {

    /**
     * Wait for each dequeue call, in microseconds (10 ms).
     */
    protected static final int TIMEOUT_USEC = 10000;

    public interface EncoderListener {
        void onPrepared(MediaEncoder encoder);

        void onStopped(MediaEncoder encoder);
    }

    protected final Object sync = new Object();
    protected volatile boolean isCapturing;
    /**
     * Number of pending drain requests, so frames announced during a drain each still get one.
     */
    private int requestDrain;
    protected volatile boolean requestStop;
    /**
     * Set once end of stream is queued; drain then waits longer for the final buffer.
     */
    protected boolean isEOS;
    /**
     * True once this track is added and counted in the muxer's start; release uses it to balance
     * that count with stop.
     */
    private boolean muxerStarted;
    private int trackIndex;
    protected MediaCodec mediaCodec;
    protected final WeakReference<MuxerWrapper> weakMuxer;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    protected final EncoderListener listener;
    /**
     * Floor for getPTSUs: the time of the last written sample.
     */
    private long prevOutputPTSUs = 0;

    public MediaEncoder(MuxerWrapper muxer, EncoderListener listener) {
        this.weakMuxer = new WeakReference<>(muxer);
        this.listener = listener;
        // Registered before the thread starts, so the muxer's start count includes this encoder.
        muxer.addEncoder(this);
        synchronized (sync) {
            // The constructor holds sync until wait releases it, so run()'s notify cannot come
            // before the wait.
            new Thread(this, getClass().getSimpleName()).start();
            try {
                sync.wait();
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Asks the encoder thread to drain once more; false while not capturing.
     */
    public boolean frameAvailableSoon() {
        synchronized (sync) {
            // Announcements before startRecording, or after a stop or the end of capture, are
            // ignored.
            if (!isCapturing || requestStop) {
                return false;
            }
            requestDrain++;
            sync.notifyAll();
        }
        return true;
    }

    @Override
    public void run() {
        synchronized (sync) {
            requestStop = false;
            requestDrain = 0;
            // Lets the blocked constructor continue.
            sync.notify();
        }
        while (true) {
            boolean localRequestStop;
            boolean localRequestDrain;
            synchronized (sync) {
                localRequestStop = requestStop;
                localRequestDrain = requestDrain > 0;
                // Takes one request per pass; the rest are handled on later passes.
                if (localRequestDrain) requestDrain--;
            }
            // Remaining output is drained before the end of input is queued, then drained again to
            // collect the final buffers. Only after that are the codec and the muxer track
            // released, all on this thread.
            if (localRequestStop) {
                drain();
                signalEndOfInputStream();
                drain();
                release();
                break;
            }
            if (localRequestDrain) {
                drain();
            } else {
                synchronized (sync) {
                    try {
                        // Checked again under the lock, so a request made after the snapshot above
                        // is not slept through.
                        if (requestDrain == 0 && !requestStop) sync.wait();
                    } catch (InterruptedException e) {
                        // An interrupt ends the loop without the release sequence.
                        break;
                    }
                }
            }
        }
        // Marks the encoder stopped, so later frameAvailableSoon and stopRecording calls return
        // early.
        synchronized (sync) {
            requestStop = true;
            isCapturing = false;
        }
    }

    abstract void prepare() throws IOException;

    void startRecording() {
        synchronized (sync) {
            isCapturing = true;
            requestStop = false;
            sync.notifyAll();
        }
    }

    void stopRecording() {
        synchronized (sync) {
            // A second stop, or a stop before start, does nothing.
            if (!isCapturing || requestStop) {
                return;
            }
            requestStop = true;
            sync.notifyAll();
        }
    }

    /**
     * Releases the codec, tells the muxer this track is done and reports onStopped.
     */
    protected void release() {
        // Cleared first, so encode and drain loops on other paths stop.
        isCapturing = false;
        if (mediaCodec != null) {
            try {
                mediaCodec.stop();
                mediaCodec.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mediaCodec = null;
        }
        // Each started track calls muxer.stop once; the muxer really stops when the last one does.
        if (muxerStarted) {
            MuxerWrapper muxer = weakMuxer.get();
            if (muxer != null) {
                muxer.stop();
            }
            muxerStarted = false;
        }
        if (listener != null) {
            listener.onStopped(this);
        }
    }

    protected void signalEndOfInputStream() {
        // A null buffer takes the end-of-stream path in encode.
        encode(null, 0, getPTSUs());
    }

    /**
     * Queues the bytes across as many input buffers as they need; no bytes (or null) marks the
     * end of the stream.
     */
    protected void encode(ByteBuffer buffer, int length, long presentationTimeUs) {
        // Nothing is queued after capture ends or the codec is released.
        if (!isCapturing || mediaCodec == null) return;
        // E.g. 1024 bytes into 512-byte input buffers take two passes: remaining goes from 1024 to
        // 512 to 0.
        int remaining = buffer == null ? 0 : length;
        do {
            int inputIndex = mediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
            if (inputIndex >= 0) {
                ByteBuffer input = mediaCodec.getInputBuffers()[inputIndex];
                input.clear();
                // Reached on the first pass only when there are no bytes, so the end-of-stream
                // buffer is empty and isEOS is set.
                if (remaining <= 0) {
                    isEOS = true;
                    mediaCodec.queueInputBuffer(inputIndex, 0, 0, presentationTimeUs,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    return;
                }
                int size = Math.min(input.remaining(), remaining);
                int limit = buffer.limit();
                // Narrowing the limit makes put copy exactly size bytes and move the source
                // position past them. The old limit is restored so the rest is still there for the
                // next pass.
                buffer.limit(buffer.position() + size);
                input.put(buffer);
                buffer.limit(limit);
                mediaCodec.queueInputBuffer(inputIndex, 0, size, presentationTimeUs, 0);
                remaining -= size;
            } else if (!isCapturing) {
                return;
            }
        } while (remaining > 0);
    }

    /**
     * Writes every finished output buffer to the muxer. Samples are held back (dropped) until the
     * muxer has started, which waits for all tracks.
     */
    protected void drain() {
        if (mediaCodec == null) return;
        MuxerWrapper muxer = weakMuxer.get();
        if (muxer == null) return;
        ByteBuffer[] outputBuffers = mediaCodec.getOutputBuffers();
        int count = 0;
        // Ends when capture stops, including on the end-of-stream buffer below.
        while (isCapturing) {
            int status = mediaCodec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
            if (status == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // after the end of input, wait longer for the codec's last buffer
                if (++count > (isEOS ? 50 : 5)) break;
            } else if (status == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = mediaCodec.getOutputBuffers();
            } else if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (muxerStarted) {
                    // A second format would need a second track in an already started muxer.
                    throw new IllegalStateException("format changed twice");
                }
                MediaFormat format = mediaCodec.getOutputFormat();
                trackIndex = muxer.addTrack(format);
                muxerStarted = true;
                // start returns false until the last encoder adds its track. Until then this waits
                // on the muxer's monitor, woken by its notifyAll, and rechecks every 100 ms so a
                // stop is noticed.
                if (!muxer.start()) {
                    synchronized (muxer) {
                        while (!muxer.isStarted() && isCapturing && !requestStop) {
                            try {
                                muxer.wait(100);
                            } catch (InterruptedException e) {
                                break;
                            }
                        }
                    }
                }
            } else if (status >= 0) {
                ByteBuffer encoded = outputBuffers[status];
                // Config data is not written as a sample; the track format passed to addTrack was
                // taken from the codec's output format.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    bufferInfo.size = 0;
                }
                // Samples that come before the muxer starts are dropped.
                if (bufferInfo.size != 0 && muxerStarted) {
                    count = 0;
                    // The sample is stamped with the current clock, clamped by getPTSUs, instead
                    // of the codec's own time.
                    bufferInfo.presentationTimeUs = getPTSUs();
                    encoded.position(bufferInfo.offset);
                    encoded.limit(bufferInfo.offset + bufferInfo.size);
                    muxer.writeSampleData(trackIndex, encoded, bufferInfo);
                    prevOutputPTSUs = bufferInfo.presentationTimeUs;
                }
                mediaCodec.releaseOutputBuffer(status, false);
                // The end-of-stream buffer ends capture and the drain.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    isCapturing = false;
                    break;
                }
            }
        }
    }

    /**
     * The current time in microseconds, never below the last written sample's.
     */
    protected long getPTSUs() {
        long result = System.nanoTime() / 1000L;
        return result < prevOutputPTSUs ? prevOutputPTSUs : result;
    }
}
