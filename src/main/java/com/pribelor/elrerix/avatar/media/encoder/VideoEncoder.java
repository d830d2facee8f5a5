/*
 * H.264 encoder fed through the codec's input surface instead of byte buffers. prepare creates the
 * codec and surface. setEglContext, which must follow prepare, starts a draw thread that builds a
 * SurfaceDrawer on that surface in an EGL context shared with the caller's. Each onFrameAvailable
 * then posts a draw to that thread and a drain to the encoder thread. The end of stream goes
 * through the codec's surface call. release posts the drawer's cleanup and the draw thread's exit,
 * then releases the codec and the surface.
 */
package com.pribelor.elrerix.avatar.media.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.pribelor.elrerix.avatar.render.SurfaceDrawer;

import java.io.IOException;

import javax.microedition.khronos.egl.EGLContext;

/**
 * Encodes H.264 from the encoder's input surface: each announced frame draws the shared texture
 * (turned by the given rotation) onto that surface, in an EGL context shared with the renderer.
 */
public class VideoEncoder extends MediaEncoder {

    private static final String MIME_TYPE = "video/avc";
    private static final int FRAME_RATE = 25;
    private static final int I_FRAME_INTERVAL = 1;

    private final int width;
    private final int height;
    private Surface inputSurface;
    private HandlerThread drawThread;
    private Handler drawHandler;
    private SurfaceDrawer drawer;

    public VideoEncoder(MuxerWrapper muxer, EncoderListener listener, int width, int height) {
        super(muxer, listener);
        this.width = width;
        this.height = height;
    }

    @Override
    void prepare() throws IOException {
        isEOS = false;
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        // COLOR_FormatSurface makes the codec take frames from createInputSurface instead of input
        // buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // Three bits per pixel per second, e.g. 1280x720 gives 2,764,800 bps.
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 3);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
        mediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The input surface must be created after configure and before start.
        inputSurface = mediaCodec.createInputSurface();
        mediaCodec.start();
        if (listener != null) {
            listener.onPrepared(this);
        }
    }

    /**
     * Starts the draw thread, which makes its own EGL context shared with the given one, on the
     * encoder's input surface.
     */
    public void setEglContext(final EGLContext sharedContext, final int textureId, final int rotation) {
        drawThread = new HandlerThread("VideoEncoderDraw");
        drawThread.start();
        // The handler runs on the draw thread, so the EGL work below stays on one thread.
        drawHandler = new Handler(drawThread.getLooper());
        drawHandler.post(new Runnable() {
            @Override
            public void run() {
                // Created on the draw thread, so its EGL context is current there for later draws.
                drawer = SurfaceDrawer.create(sharedContext, inputSurface, textureId, rotation);
            }
        });
    }

    /**
     * Draws the texture's current content into the encoder, then lets the encoder thread drain.
     */
    public void onFrameAvailable() {
        // A draw is posted only when frameAvailableSoon accepted the frame, so nothing is drawn
        // before start or after stop.
        if (drawHandler != null && frameAvailableSoon()) {
            drawHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Draws posted before the drawer exists are skipped.
                    if (drawer != null) {
                        drawer.draw();
                    }
                }
            });
        }
    }

    @Override
    protected void signalEndOfInputStream() {
        if (mediaCodec != null) {
            // Surface input has no input buffers to carry the end flag, so the codec is told
            // directly.
            mediaCodec.signalEndOfInputStream();
            // Lets drain wait longer for the codec's last buffer.
            isEOS = true;
        }
    }

    @Override
    protected void release() {
        if (drawHandler != null) {
            // The drawer is released on its own thread, and the thread quits after that.
            drawHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (drawer != null) {
                        drawer.release();
                        drawer = null;
                    }
                    drawThread.quit();
                }
            });
            // Cleared at once, so onFrameAvailable posts no more draws.
            drawHandler = null;
        }
        super.release();
        if (inputSurface != null) {
            // The surface is released only after the codec, which draws from it, has been stopped
            // by super.release().
            inputSurface.release();
            inputSurface = null;
        }
    }
}
