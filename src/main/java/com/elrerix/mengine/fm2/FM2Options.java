package com.elrerix.mengine.fm2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.egl.EGLContext;

/**
 * Settings of an FM2 engine: input frames, resource search paths, the EGL context to share, the
 * running mode of the engine thread and how input textures are converted.
 */
public class FM2Options {
    List<String> mResourcePath;
    EGLContext mEGLContext;
    int mEngineRunningMode = 0;
    int mInputImageFormat;
    int mInputImageWidth;
    int mInputImageHeight;
    int mInputImageAngle;
    /**
     * 1 flips a 2D input texture, 2 converts an OES texture to 2D.
     */
    int mTextureModel = 1;
    boolean isMirror;
    boolean isFront;

    public static class Builder {
        private final FM2Options mOptions = new FM2Options();

        public Builder setInputImageFormat(int format) {
            mOptions.mInputImageFormat = format;
            return this;
        }

        public Builder setInputImageWidth(int width) {
            mOptions.mInputImageWidth = width;
            return this;
        }

        public Builder setInputImageHeight(int height) {
            mOptions.mInputImageHeight = height;
            return this;
        }

        public Builder setInputImageAngle(int angle) {
            mOptions.mInputImageAngle = angle;
            return this;
        }

        public Builder setEngineRunningMode(int mode) {
            mOptions.mEngineRunningMode = mode;
            return this;
        }

        public Builder setTextureModel(int model) {
            mOptions.mTextureModel = model;
            return this;
        }

        public Builder setEGLContext(EGLContext context) {
            mOptions.mEGLContext = context;
            return this;
        }

        public Builder addSearchPath(String... paths) {
            if (mOptions.mResourcePath == null) {
                mOptions.mResourcePath = new ArrayList<>();
            }
            mOptions.mResourcePath.addAll(Arrays.asList(paths));
            return this;
        }

        public FM2Options build() {
            return mOptions;
        }
    }
}
