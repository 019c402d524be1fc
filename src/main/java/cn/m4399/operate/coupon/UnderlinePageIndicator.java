/*
 * Draws a rounded bar under a ViewPager. The bar's width is the view's inner width divided by the
 * page count, and its left edge follows the current page plus the swipe offset. setViewPager
 * attaches the view through setOnPageChangeListener and requires a pager that already has an
 * adapter. onPageScrolled then stores the position and offset and triggers a redraw.
 */
package cn.m4399.operate.coupon;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import cn.m4399.operate.R;
import cn.m4399.operate.support.Res;

/**
 * Show under line with sliding for ViewPager
 */
public class UnderlinePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager mViewPager;
    private int mCurrentPage;
    private float mPositionOffset;

    public UnderlinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode()) {
            return;
        }
        mPaint.setColor(getResources().getColor(R.color.m4399_ope_color_ffa92d));
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mViewPager == null || mViewPager.getAdapter() == null) {
            return;
        }
        final int count = mViewPager.getAdapter().getCount();
        if (count == 0) {
            return;
        }
        // ViewPager has delete an item && mCurrentPage is last element.
        if (mCurrentPage >= count) {
            // Moves both the pager and the indicator to the last page and returns; the invalidate
            // in setCurrentItem draws the corrected bar on the next pass.
            setCurrentItem(count - 1);
            return;
        }

        final int paddingLeft = getPaddingLeft();
        final int paddingRight = getPaddingRight();
        final int paddingTop = getPaddingTop();

        // Example: a width of 300 px with no padding and 3 pages gives 100 px per item, and page 1
        // at offset 0.5 gives a bar from 150 to 250.
        final float itemWidth = (getWidth() - paddingLeft - paddingRight) / (1.0f * count);

        float left = paddingLeft + ((mCurrentPage + mPositionOffset) * itemWidth);
        final float top = paddingTop;
        final float right = left + itemWidth;
        // The bar ends 3 dp from the view's top and its corners use a 2 dp radius.
        final float bottom = Res.dip2px(3);

        canvas.drawRoundRect(
                new RectF(left, top, right, bottom), Res.dip2px(2), Res.dip2px(2), mPaint
        );
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mCurrentPage = position;
        mPositionOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    @Override
    public void onPageSelected(int i) {
    }

    /**
     * Does nothing until a pager is attached.
     */
    public void setCurrentItem(int item) {
        if (mViewPager == null) {
            return;
        }
        mViewPager.setCurrentItem(item);
        mCurrentPage = item;
        invalidate();
    }

    /**
     * Setting the same pager again does nothing, and a pager without an adapter is not attached.
     */
    public void setViewPager(ViewPager viewPager) {
        if (mViewPager == viewPager) {
            return;
        }
        if (mViewPager != null) {
            // Clear out the link between the two.
            mViewPager.setOnPageChangeListener(null);
        }
        final PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        mViewPager = viewPager;
        mViewPager.setOnPageChangeListener(this);

        invalidate();
    }
}
