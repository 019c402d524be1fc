/*
 * Sizes and runs one screen recording. The constructor derives a video width, height and frame
 * rate from the real screen size and the device's AVC codec capabilities. create then builds a
 * MediaRecorder writing MPEG-4 with H.264 video, plus AAC from the microphone when
 * Set.voiceSwitch() is on, and a virtual display from the projection that renders into the
 * recorder's surface. The output path must be set through output before create, and destroy
 * releases the display before stopping and releasing the recorder, clearing both fields.
 */
package cn.m4399.operate.video.record.container;

import android.content.Context;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Range;
import android.view.WindowManager;

/**
 * Base container of MediaRecorder and VirtualDisplay, which are
 * used to record and make screencast.
 */
class RecordContainer {
    /**
     * Screen density handed to the virtual display.
     */
    private final int DPI;
    /**
     * Width, height and frame rate, fixed at construction; create uses them for the recorder size,
     * frame rate, bitrate and virtual display.
     */
    private final int[] dimens;

    // Use 30 fps and the factor of video frame rate to resolution rate
    // to estimate the bitrate of file.
    private static final int VIDEO_FRAME_RATE = 30;
    private static final int VIDEO_FRAME_RATE_TO_RESOLUTION_RATIO = 6;

    /**
     * Null until create runs and again after destroy.
     */
    MediaRecorder recorder;
    VirtualDisplay display;
    String output;

    public RecordContainer(Context ctx) {
        // Density comes from the resources, while sizes come from getRealMetrics, which include
        // system bars, so the video follows the full physical screen.
        DPI = ctx.getResources().getDisplayMetrics().densityDpi;

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);

        wm.getDefaultDisplay().getRealMetrics(dm);

        // Video size, its ratio should be the same as screen to avoid black bars.
        final int longSide = Build.VERSION.SDK_INT < Build.VERSION_CODES.P ? 480 : 720;
        int shortSide;
        int videoWidth, videoHeight;
        // The value named longSide becomes the short edge and the other edge keeps the screen
        // ratio: a 1080x2340 portrait screen on Android P or later gives 720x1560, in landscape
        // 1560x720, and below P 480x1040.
        int h = dm.heightPixels, w = dm.widthPixels;
        if (h > w) {
            videoWidth = shortSide = longSide;
            videoHeight = (int) ((float) h / w * shortSide);
        } else {
            videoHeight = shortSide = longSide;
            videoWidth = (int) ((float) w / h * shortSide);
        }

        dimens = getSupportedSize(videoWidth, videoHeight);
    }

    private int[] getSupportedSize(int videoWidth, int videoHeight) {
        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        MediaCodecInfo[] mediaCodecInfos = mediaCodecList.getCodecInfos();
        MediaCodecInfo.VideoCapabilities videoCapabilities = null;
        double maxScale = 0;
        // Scans each codec advertising AVC; one without video capabilities is skipped.
        for (MediaCodecInfo mci : mediaCodecInfos) {
            for (String type : mci.getSupportedTypes()) {
                if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                    MediaCodecInfo.CodecCapabilities codecCapabilities =
                            mci.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
                    if (codecCapabilities == null ||
                            codecCapabilities.getVideoCapabilities() == null) {
                        continue;
                    }
                    MediaCodecInfo.VideoCapabilities tempCapabilities = codecCapabilities.getVideoCapabilities();
                    int supportWidth = tempCapabilities.getSupportedWidths().getUpper();
                    int supportHeight = tempCapabilities.getSupportedHeights().getUpper();
                    int tempWidth = videoWidth;
                    int tempHeight = videoHeight;
                    // Sizes are rounded down to the codec's alignment: with an alignment of 16, a
                    // height of 1560 becomes 1552 while a width of 720 stays.
                    if (videoWidth % tempCapabilities.getWidthAlignment() != 0) {
                        tempWidth = videoWidth - videoWidth % tempCapabilities.getWidthAlignment();
                    }
                    if (videoHeight % tempCapabilities.getHeightAlignment() != 0) {
                        tempHeight = videoHeight - videoHeight % tempCapabilities.getHeightAlignment();
                    }
                    // The first codec that accepts the aligned size is returned at once, with its
                    // frame rate capped at 30; codecs that don't are ranked by how far the
                    // unaligned size must shrink to fit their maximum, keeping the largest scale,
                    // capped at 1.
                    if (supportWidth < tempWidth || supportHeight < tempHeight
                            || !tempCapabilities.isSizeSupported(tempWidth, tempHeight)) {
                        double scale = Math.min((double) supportWidth / videoWidth, (double) supportHeight / videoHeight);
                        if (scale > maxScale) {
                            maxScale = Math.min(1, scale);
                            videoCapabilities = tempCapabilities;
                        }
                    } else {
                        return new int[]{tempWidth, tempHeight,
                                tempCapabilities.getSupportedFrameRatesFor(tempWidth, tempHeight).getUpper() >= VIDEO_FRAME_RATE ?
                                        VIDEO_FRAME_RATE :
                                        tempCapabilities.getSupportedFrameRatesFor(tempWidth, tempHeight).getUpper().intValue()};
                    }
                }
            }
        }

        // Fallback when no codec fit directly: scale by the best factor and align again, so
        // 720x1560 against a maximum height of 780, ample width and alignment 16 gives 360x780,
        // then 352x768. If no AVC codec reported capabilities, maxScale stays 0 and the result is
        // a zero size at 30 fps.
        videoWidth *= maxScale;
        videoHeight *= maxScale;
        int frameRate = VIDEO_FRAME_RATE;
        if (videoCapabilities != null) {
            if (videoWidth % videoCapabilities.getWidthAlignment() != 0) {
                videoWidth -= videoWidth % videoCapabilities.getWidthAlignment();
            }
            if (videoHeight % videoCapabilities.getHeightAlignment() != 0) {
                videoHeight -= videoHeight % videoCapabilities.getHeightAlignment();
            }
            Range<Double> frameRanges = videoCapabilities.getSupportedFrameRatesFor(videoWidth, videoHeight);
            frameRate = frameRanges.getUpper() >= VIDEO_FRAME_RATE ? VIDEO_FRAME_RATE : frameRanges.getUpper().intValue();
        }

        return new int[]{videoWidth, videoHeight, frameRate};
    }


    RecordContainer create(MediaProjection projection) {
        // Read on each create, so the voice switch only affects recordings started after it
        // changes.
        boolean hasAudio = Set.voiceSwitch();

        // Setter order follows MediaRecorder's state machine: sources, then output format, then
        // file, size and encoders, then prepare; calling them out of order throws
        // IllegalStateException.
        recorder = new MediaRecorder();
        if (hasAudio) {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(output);
        recorder.setVideoSize(dimens[0], dimens[1]);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        if (hasAudio) {
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        }
        // Scales with pixels and frame rate, multiplying before dividing by 30: 720x1552 at 30 fps
        // gives 720*1552*30/30*6 = 6,704,640 bit/s, and 15 fps halves it.
        int bitrate = dimens[0] * dimens[1] * dimens[2] / VIDEO_FRAME_RATE * VIDEO_FRAME_RATE_TO_RESOLUTION_RATIO;
        recorder.setVideoEncodingBitRate(bitrate);
        recorder.setVideoFrameRate(dimens[2]);

        try {
            recorder.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Virtual display rendering into the recorder's surface.
        display = RecordHelper.createVirtualDisplay(projection, dimens[0],
                dimens[1], DPI, recorder.getSurface());

        return this;
    }

    void destroy() {
        if (display != null) {
            // The display is detached from the recorder's surface and released before the recorder
            // stops, so nothing renders into a stopped recorder.
            display.setSurface(null);
            display.release();
            display = null;
        }

        if (recorder != null) {
            try {
                // stop() throws if no valid data was recorded. release() still runs on it.
                recorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Release runs even when stop failed, and clearing the field makes a repeated destroy
            // skip this block.
            recorder.release();
            recorder = null;
        }
    }

    RecordContainer output(String output) {
        // Must run before create, which passes this path to setOutputFile; returns this for
        // chaining.
        this.output = output;
        return this;
    }
}
