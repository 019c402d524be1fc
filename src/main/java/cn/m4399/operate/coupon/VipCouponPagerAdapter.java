/*
 * Supplies one page per VipCouponItem to a ViewPager: each page inflates a coupon layout, adds it
 * to the container and binds the quota, the HTML-rendered name, the description and the icon
 * badge. addCouponItem only appends to the list and does not call notifyDataSetChanged, so callers
 * add items before the pager reads the count or notify it themselves.
 */
package cn.m4399.operate.coupon;

import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * VIP coupon adapter for the ViewPager
 */
public class VipCouponPagerAdapter extends PagerAdapter {
    private final List<VipCouponItem> mData = new ArrayList<>();

    public void addCouponItem(VipCouponItem item) {
        mData.add(item);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the inflated view itself, so an identity comparison is enough.
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View root = LayoutInflater.from(container.getContext())
                .inflate(R.layout.m4399_ope_vip_coupon_adapter, container, false);
        // The layout is inflated with attachToRoot false, so it is added here explicitly, and
        // destroyItem removes the same view.
        container.addView(root);
        VipCouponItem item = mData.get(position);
        bind(item, root);
        return root;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Bind data to the view.
     *
     * @param item Item data to bind
     * @param view Where to show data
     */
    private void bind(VipCouponItem item, View view) {
        TextView quota = view.findViewById(R.id.m4399_ope_id_tv_coupon_quota);
        TextView name = view.findViewById(R.id.m4399_ope_id_tv_coupon_name);
        TextView desc = view.findViewById(R.id.m4399_ope_id_tv_coupon_desc);
        TextView title = view.findViewById(R.id.m4399_ope_new_coupon_icon);
        quota.setText(String.valueOf(item.mQuota));
        name.setText(Html.fromHtml(item.mName));
        desc.setText(item.mDesc);
        if (item.mIconType == 0) {
            title.setVisibility(View.GONE);
        } else {
            title.setText(item.mIconTitle);
            if (item.mIconType == 1) {
                title.setBackgroundResource(R.drawable.m4399_ope_coupon_shape_icon_available_exclusive);
            } else {
                title.setBackgroundResource(R.drawable.m4399_ope_coupon_shape_icon_available_vip);
            }
        }
    }

    /**
     * Show VIP coupon, not the other coupon.
     */
    static class VipCouponItem {
        private final String mName;
        private final int mQuota;
        private final String mDesc;
        // 专享1/VIP2
        private final int mIconType;
        private final String mIconTitle;

        /**
         * Missing keys give an empty string or 0, so an absent icon_type hides the badge.
         */
        public VipCouponItem(JSONObject json) {
            mName = json.optString("name");
            mQuota = json.optInt("quota");
            mDesc = json.optString("desc");
            mIconType = json.optInt("icon_type");
            mIconTitle = json.optString("icon_title");
        }
    }
}
