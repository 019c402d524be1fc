/*
 * Binds one benefit item of the VIP upgrade grid from a JSON object: icon URL, optional corner
 * badge and title. setItems looks up the three views once, and useModel fills them for each
 * position.
 */
package cn.m4399.operate.coupon;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.support.adapter.AlViewHolder;
import cn.m4399.operate.support.network.NetworkImageView;

import org.json.JSONObject;

class VipUpgradeViewHolder extends AlViewHolder<JSONObject> {
    private NetworkImageView mImageView;
    private TextView mTvCorner;
    private TextView mTvDesc;

    @Override
    protected void setItems(View view) {
        mImageView = view.findViewById(R.id.m4399_ope_vip_upgrade_item_thumbnail);
        mTvCorner = view.findViewById(R.id.m4399_ope_vip_upgrade_item_tv_corner);
        mTvDesc = view.findViewById(R.id.m4399_ope_vip_upgrade_item_tv_desc);
    }

    @Override
    protected void useModel(int position, JSONObject data) {
        mImageView.setImageUrl(data.optString("icon"));
        // optString returns "" for a missing key, so an absent or empty corner_mark hides the
        // badge.
        if (TextUtils.isEmpty(data.optString("corner_mark"))) {
            mTvCorner.setVisibility(View.GONE);
        } else {
            mTvCorner.setText(data.optString("corner_mark"));
        }
        mTvDesc.setText(data.optString("title"));
    }
}
