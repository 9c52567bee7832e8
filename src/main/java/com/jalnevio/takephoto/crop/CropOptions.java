/*
 * Crop settings filled through Builder and passed to UTakePhoto.setCrop, which only stores them.
 * create() returns the one instance the builder writes to, so setters called after create() still
 * change it. Values that are never set stay 0 or false.
 */
package com.jalnevio.takephoto.crop;

/**
 * 裁剪参数：宽高比（aspectX:aspectY）、输出尺寸和是否用自带的裁剪界面.
 * UTakePhoto只保存这些参数，不对图片做裁剪（没有裁剪界面），照片按原样交给回调.
 */
public class CropOptions {
    private int aspectX;
    private int aspectY;
    private int outputX;
    private int outputY;
    private boolean withOwnCrop;

    private CropOptions() {
    }

    public static class Builder {
        /**
         * One options object per builder; each setter writes into it and returns the builder for
         * chaining.
         */
        private final CropOptions options = new CropOptions();

        public Builder setAspectX(int aspectX) {
            options.aspectX = aspectX;
            return this;
        }

        public Builder setAspectY(int aspectY) {
            options.aspectY = aspectY;
            return this;
        }

        public Builder setOutputX(int outputX) {
            options.outputX = outputX;
            return this;
        }

        public Builder setOutputY(int outputY) {
            options.outputY = outputY;
            return this;
        }

        public Builder setWithOwnCrop(boolean withOwnCrop) {
            options.withOwnCrop = withOwnCrop;
            return this;
        }

        public CropOptions create() {
            return options;
        }
    }
}
