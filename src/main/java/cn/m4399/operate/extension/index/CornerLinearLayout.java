/*
 * A `LinearLayout` that clips itself to rounded top corners unless it is in full-screen mode. The
 * radius is 12dp in portrait and 4dp in landscape. On API 21 and above it clips with a rounded
 * outline that pushes the unwanted corners outside the view. On older versions it clips the canvas
 * to a path built from the corner array and the size recorded in `onMeasure`.
 */
package cn.m4399.operate.extension.index;

import util.OperateUtils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.LinearLayout;

import cn.m4399.operate.support.Res;

public class CornerLinearLayout extends LinearLayout {
    /**
     * Captured once at construction; later rotation does not change it.
     */
    private final boolean portrait;
    private final int radius;
    private boolean fullscreen;

    private int width;
    private int height;

    // The corner radius of four corners in order upper left, upper right, lower right, lower left.
    private final float[] radiusArray =
            new float[]{
                    0, 0, 0, 0, 0, 0, 0, 0
            };

    public CornerLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.portrait = OperateUtils.isPortrait();
        // Converts dp to pixels and truncates. For example, 12dp at density 3.0 gives 36px.
        radius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                portrait ? 12 : 4, Res.resource().getDisplayMetrics());

        // In portrait both top corners are rounded; in landscape only the top right is. The bottom
        // corners are zero in both cases.
        setRadius(portrait ? radius : 0, radius, 0, 0);
    }

    /**
     * The array holds an x and y radius pair per corner. Indices 4 and 5 are always set to zero,
     * and indices 6 and 7 take `rightBottomRadius`.
     */
    private void setRadius(float leftRadius, float rightRadius,
                           float leftBottomRadius, float rightBottomRadius) {
        radiusArray[0] = leftRadius;
        radiusArray[1] = leftRadius;
        radiusArray[2] = rightRadius;
        radiusArray[3] = rightRadius;
        radiusArray[4] = 0;
        radiusArray[5] = 0;
        radiusArray[6] = rightBottomRadius;
        radiusArray[7] = rightBottomRadius;
    }

    /**
     * Only stores the flag; it is read on the next `onDraw`, and this method does not request a
     * redraw.
     */
    public void fullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (!fullscreen) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        // The rectangle extends one radius below the bottom, so the bottom corners
                        // fall outside the view and look square. In landscape it also starts one
                        // radius to the left, leaving only the top right rounded. Example in
                        // portrait with radius 36, width 300 and height 500: the rectangle is 0,0
                        // to 300,536.
                        outline.setRoundRect(portrait ? 0 : -radius, 0,
                                view.getWidth(),
                                view.getHeight() + radius, radius);
                    }
                });
                setClipToOutline(true);
            } else {
                final int scrollX = getScrollX();
                final int scrollY = getScrollY();
                final Path path = new Path();
                // Offsets the rectangle by the scroll position and uses the size cached in
                // `onMeasure`.
                path.addRoundRect(new RectF(0, scrollY, scrollX + width, scrollY + height),
                        radiusArray, Path.Direction.CW);
                canvas.clipPath(path);
            }
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Cached for the path used on older versions in `onDraw`.
        width = getMeasuredWidth();
        height = getMeasuredHeight();
    }
}
