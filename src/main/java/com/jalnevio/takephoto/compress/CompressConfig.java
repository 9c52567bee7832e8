/*
 * Holds the two compression settings that UTakePhoto.compress reads, filled through Builder.
 * create() returns the single instance the builder keeps writing to, so a setter called on that
 * builder after create() still changes the config already handed out.
 */
package com.jalnevio.takephoto.compress;

/**
 * 压缩参数：小于leastCompressSize（KB）的图片不压缩；focusAlpha为true时保留透明通道（存PNG），否则存JPEG.
 */
public class CompressConfig {
    /**
     * Default threshold: files of 100 KB or less are left as they are.
     */
    private int leastCompressSize = 100;
    private boolean focusAlpha;

    private CompressConfig() {
    }

    public int getLeastCompressSize() {
        return leastCompressSize;
    }

    public boolean isFocusAlpha() {
        return focusAlpha;
    }

    public static class Builder {
        private final CompressConfig config = new CompressConfig();

        public Builder setFocusAlpha(boolean focusAlpha) {
            config.focusAlpha = focusAlpha;
            return this;
        }

        /** 单位KB */
        public Builder setLeastCompressSize(int leastCompressSize) {
            config.leastCompressSize = leastCompressSize;
            return this;
        }

        public CompressConfig create() {
            return config;
        }
    }
}
