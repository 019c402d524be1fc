/*
 * Base for full-screen payment pages that reads the current order from the recharge singleton and
 * builds the channel model for that order's channel at the page level passed in the arguments.
 */
package cn.m4399.operate.recharge.channel;

import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.recharge.ApiRecharge;
import cn.m4399.operate.recharge.channel.model.ChannelModel;
import cn.m4399.operate.recharge.order.OrderModel;

public abstract class AbsPayFragment extends AbsFullScreenFragment {
    public static final String KEY_FRAGMENT_LEVEL = "AbsPayFragment.KEY_FRAGMENT_LEVEL";
    int level;
    ChannelModel mChmod;
    OrderModel mOrder;

    @Override
    protected boolean initModel() {
        mOrder = ApiRecharge.singleton().order();
        if (mOrder == null || getArguments() == null)
            return false;

        // A missing level argument means level 0, which ChmodFactory treats as the entry level.
        level = getArguments().getInt(KEY_FRAGMENT_LEVEL, 0);
        mChmod = new ChmodFactory().newChmod(mOrder.channelId(), level);
        // A false return reports that model setup failed, for example when there is no order, no
        // arguments, or the channel has no model at this level.
        return mChmod != null;
    }
}
