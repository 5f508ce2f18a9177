/*
 * Carries the settings for one recording session: intent keys for passing them between screens,
 * default values, and getters that turn the resolution and ratio codes into output pixel sizes.
 * Values can be set directly through the setters or chained through Builder, which alone clamps
 * the beauty level.
 */
package com.cl.app.videoflutter.types;

import com.aliyun.svideo.sdk.external.struct.common.VideoQuality;
import com.aliyun.svideo.sdk.external.struct.encoder.VideoCodecs;

public class RecordInputOptions {
    /**
     * Intent extra names; the mode keys carry the int codes defined below, and durations are in
     * milliseconds.
     */
    public static final String INTENT_KEY_MEDIA_TYPE = "mediaType";
    public static final String INTENT_KEY_OUTPUT_PATH = "outputPath";
    //显示区域宽高比例,0:3:4 ,1:1:1, 2:9:16
    public static final String INTENT_KEY_RATION_MODE = "mRatioMode";
    //视频的分辨率,0 360P, 1 480P, 2 540P, 3 720P
    public static final String INTENT_KEY_RESOLUTION_MODE = "mResolutionMode";
    //录制视频时的最大时长 ,单位是ms
    public static final String INTENT_KEY_MAX_DURATION = "mMaxDuration";
    //录制视频的最小时长,单位是ms
    public static final String INTENT_KEY_MIN_DURATION = "mMinDuration";
    //设置最大GOP，默认250
    public static final String INTENT_KEY_GOP = "mGop";
    //设置帧率，默认60FPS
    public static final String INTENT_KEY_FRAME = "mFrame";
    //视频的编码模式
    public static final String INTENT_KEY_CODEC = "mVideoCodec";
    //视频的码率
    public static final String INTENT_KEY_QUALITY = "mVideoQuality";

    /**
     * Ratio codes read by getVideoHeight; the width is fixed by resolution and the height follows
     * from the ratio.
     */
    public final static int RATIO_MODE_3_4 = 0;
    public final static int RATIO_MODE_1_1 = 1;
    public final static int RATIO_MODE_9_16 = 2;

    /**
     * Resolution codes map to the frame width, not the height: 720P gives a frame 720 pixels wide.
     */
    public final static int RESOLUTION_360P = 0;
    public final static int RESOLUTION_480P = 1;
    public final static int RESOLUTION_540P = 2;
    public final static int RESOLUTION_720P = 3;

    public final static int DEFAULT_BEAUTY_VALUE = 80;
    public final static int DEFAULT_VALUE_MAX_DURATION = 15000;
    public final static int DEFAULT_VALUE_MIN_DURATION = 2000;
    public final static int DEFAULT_VALUE_GOP = 250;
    public final static int DEFAULT_VALUE_FRAME = 60;

    /**
     * Defaults give a 720-wide 9:16 frame, recorded for 2 to 15 seconds at 60 frames per second
     * with GOP 250.
     */
    private int                     mBeautyValue = DEFAULT_BEAUTY_VALUE;
    private int                     mResolutionMode = RESOLUTION_720P;
    private int                     mMaxDurationMS = DEFAULT_VALUE_MAX_DURATION;
    private int                     mMinDurationMS = DEFAULT_VALUE_MIN_DURATION;
    private int                     mRatioMode = RATIO_MODE_9_16;
    private int                     mGop = DEFAULT_VALUE_GOP;
    private int                     mFrame = DEFAULT_VALUE_FRAME;
    /**
     * Quality defaults to HD and the encoder to the hardware H.264 codec.
     */
    private VideoQuality            mVideoQuality = VideoQuality.HD;
    private VideoCodecs             mVideoCodec = VideoCodecs.H264_HARDWARE;
    /**
     * No default; stays null unless a setter or Builder supplies it.
     */
    private String                  mOutputPath;

    public int  getVideoWidth() {
        // 540 is the fallback for any resolution code outside 0 to 3.
        int videoWidth = 540;
        switch (mResolutionMode) {
            case RESOLUTION_360P:
                videoWidth = 360;
                break;
            case RESOLUTION_480P:
                videoWidth = 480;
                break;
            case RESOLUTION_540P:
                videoWidth = 540;
                break;
            case RESOLUTION_720P:
                videoWidth = 720;
                break;
        }
        return videoWidth;
    }

    /**
     * Height is derived from the width with integer division. For example, 720 at 9:16 gives
     * 16*720/9 = 1280, 360 at 3:4 gives 4*360/3 = 480, and 480 at 9:16 truncates 853.3 to 853. An
     * unknown ratio code leaves the frame square.
     */
    public int  getVideoHeight() {
        int videoWidth = getVideoWidth();
        int videoHeight = videoWidth;
        switch (mRatioMode) {
            case RATIO_MODE_3_4:
                videoHeight = 4 * videoWidth / 3;
                break;
            case RATIO_MODE_1_1:
                videoHeight = videoWidth;
                break;
            case RATIO_MODE_9_16:
                videoHeight = 16 * videoWidth / 9;
                break;
        }
        return videoHeight;
    }

    /**
     * Plain setters store values as given with no range check, unlike Builder.setBeautyValue.
     */
    public void setBeautyValue(int mBeautyValue) {
        this.mBeautyValue = mBeautyValue;
    }

    public void setResolutionMode(int mResolutionMode) {
        this.mResolutionMode = mResolutionMode;
    }

    /**
     * Max and min durations are set independently, and neither setter checks the other.
     */
    public void setMaxDuration(int mMaxDuration) {
        this.mMaxDurationMS = mMaxDuration;
    }

    public void setMinDuration(int mMinDuration) {
        this.mMinDurationMS = mMinDuration;
    }

    public void setRatioMode(int mRatioMode) {
        this.mRatioMode = mRatioMode;
    }

    public void setGop(int gop) {
        this.mGop = gop;
    }

    public void setFrame(int frame) {
        this.mFrame = frame;
    }

    public void setVideoQuality(VideoQuality videoQuality) {
        this.mVideoQuality = videoQuality;
    }

    public void setVideoCodec(VideoCodecs videoCodec) {
        this.mVideoCodec = videoCodec;
    }

    public void setOutputPath(String outputPath) {
        this.mOutputPath = outputPath;
    }

    public int getBeautyValue() {
        return mBeautyValue;
    }

    public int getResolutionMode() {
        return mResolutionMode;
    }

    public int getMaxDurationMS() {
        return mMaxDurationMS;
    }

    public int getMinDurationMS() {
        return mMinDurationMS;
    }

    public int getRatioMode() {
        return mRatioMode;
    }

    public int getGop() {
        return mGop;
    }

    public int getFrame() {
        return mFrame;
    }

    public VideoQuality getVideoQuality() {
        return mVideoQuality;
    }

    public VideoCodecs getVideoCodec() {
        return mVideoCodec;
    }

    public String getOutputPath() {
        return mOutputPath;
    }

    /**
     * build hands back the same instance it has been filling. A setter called after build still
     * changes the returned options, and building twice yields one shared object.
     */
    public static class Builder {
        private RecordInputOptions mParam = new RecordInputOptions();

        public Builder setBeautyValue(int value) {
            // Clamps to 0..120: 150 becomes 120 and -5 becomes 0.
            mParam.mBeautyValue = Math.min(120, Math.max(0, value));
            return this;
        }

        /**
         * Resolution and ratio codes are stored as given. An out-of-range code only shows up as
         * the 540 width or the square fallback in the getters.
         */
        public Builder setResolutionMode(int value) {
            mParam.mResolutionMode = value;
            return this;
        }

        public Builder setMaxDuration(int duration) {
            mParam.mMaxDurationMS = duration;
            return this;
        }

        public Builder setMinDuration(int duration) {
            mParam.mMinDurationMS = duration;
            return this;
        }

        public Builder setRatioMode(int ratio) {
            mParam.mRatioMode = ratio;
            return this;
        }

        public Builder setGop(int gop) {
            mParam.mGop = gop;
            return this;
        }

        public Builder setFrame(int frame) {
            mParam.mFrame = frame;
            return this;
        }

        public Builder setVideoQuality(VideoQuality quality) {
            mParam.mVideoQuality = quality;
            return this;
        }

        public Builder setVideoCodec(VideoCodecs codec) {
            mParam.mVideoCodec = codec;
            return this;
        }

        public Builder setOutputPath(String outputPath) {
            mParam.mOutputPath = outputPath;
            return this;
        }

        public RecordInputOptions build() {
            return mParam;
        }
    }
}
