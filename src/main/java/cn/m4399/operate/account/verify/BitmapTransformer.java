/*
 * Image helpers for the block captcha: createCircleImage clips a bitmap to a rounded rectangle of
 * its own size, and scaleImage resizes one to a given height while keeping its aspect ratio.
 */
package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

public class BitmapTransformer {
    /**
     * Paints a filled rounded rectangle covering the whole target, then draws the source over it.
     * A radius of half the side of a square image makes the result a circle.
     */
    static Bitmap createCircleImage(Bitmap source, int radius) {
        final int width = source.getWidth();
        final int height = source.getHeight();

        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        Bitmap target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(target);
        RectF rect = new RectF(0, 0, width, height);
        canvas.drawRoundRect(rect, radius, radius, paint);

        // SRC_IN keeps source pixels only where the rounded rectangle already put alpha. Without
        // it, the corners would show the full source.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(source, 0, 0, paint);
        return target;
    }

    // 按比例缩放图片
    static Bitmap scaleImage(Bitmap bm, int newHeight) {
        int width = bm.getWidth();
        int originalHeight = bm.getHeight();
        // The width follows the height ratio, using integer division. For example, 300x150 scaled
        // to height 50 gives 50*300/150 = 100. An image of height 0 would divide by zero here.
        int newWidth = (newHeight * width) / originalHeight;
        // 计算缩放比例
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / originalHeight;
        // 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        // 得到新的图片
        Bitmap newBm = Bitmap.createBitmap(bm, 0, 0, width, originalHeight, matrix, true);
        return newBm;
    }
}
