/*
 * Attaches an animated MaterialProgressDrawable to an ImageView as its image, and detaches it
 * again.
 */
package cn.m4399.operate.support.component.progress;

import android.widget.ImageView;

import cn.m4399.operate.R;
import cn.m4399.operate.support.Res;

public class CircleProgressController {
    /**
     * Size codes passed straight to MaterialProgressDrawable.updateSizes.
     */
    public static final int LARGE = 0;
    public static final int DEFAULT = 1;
    public static final int SMALL = 2;

    public static void apply(ImageView progressView) {
        apply(progressView, Res.getColor(R.color.m4399_color_progress), DEFAULT);
    }

    /**
     * A new drawable is created and started on every call; it is sized and coloured before it is
     * set on the view.
     */
    public static void apply(ImageView progressView, int color, int size) {
        MaterialProgressDrawable mCircleProgress = new MaterialProgressDrawable(progressView);
        mCircleProgress.updateSizes(size);
        mCircleProgress.setColorSchemeColors(color);
        mCircleProgress.start();
        progressView.setImageDrawable(mCircleProgress);
    }

    /**
     * Only replaces the image with null; the drawable object itself is not touched here.
     */
    public static void stop(ImageView progressView) {
        progressView.setImageDrawable(null);
    }
}
