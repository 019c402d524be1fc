/*
 * Tracks the ViewPager's scroll offset to tell leftward swipes from rightward ones; transformPage
 * and the other callbacks do nothing. Constructing it registers it on the given pager.
 * onPageScrolled then works out the left and right page indices of the current swipe and stores
 * the new offset only while both stay within the adapter's count.
 */
package cn.m4399.operate.coupon;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * On every page sliding, ensure that not overflow.
 */
public class PagerTransformer implements ViewPager.OnPageChangeListener, ViewPager.PageTransformer {
    private final VipCouponPagerAdapter mAdapter;
    private float mLastOffset;

    public PagerTransformer(ViewPager vp, VipCouponPagerAdapter adapter) {
        vp.addOnPageChangeListener(this);
        mAdapter = adapter;
    }

    @Override
    public void transformPage(View page, float position) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        int left;
        int right;
        // Scroll to left
        boolean scrollLeft = mLastOffset > positionOffset;
        // A falling offset, such as 0.6 followed by 0.4, counts as a leftward scroll, so the next
        // page becomes the left one.
        if (scrollLeft) {
            left = position + 1;
            right = position;
        } else {
            left = position;
            right = position + 1;
        }
        // Only remember the offset while neither neighbour overflows the last page
        boolean allow = right <= mAdapter.getCount() - 1 && left <= mAdapter.getCount() - 1;
        if (allow) {
            mLastOffset = positionOffset;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
    }
}
