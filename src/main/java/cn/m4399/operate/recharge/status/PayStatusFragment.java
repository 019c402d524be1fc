/*
 * Payment-result screen whose layout and content come from a StatusInflator chosen in initModel
 * from the KEY_NEED_REFRESH argument. getLayoutId and initView both use that inflator, so they
 * depend on initModel having set it. initModel returns false without building the inflator when
 * the recharge singleton is not ready. When a status change is signalled, the fragment swaps in a
 * fresh instance, and on resume a Processing inflator is told to poll if inquiry was requested.
 */
package cn.m4399.operate.recharge.status;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.R;
import cn.m4399.operate.component.OperateFragment;
import cn.m4399.operate.recharge.ApiRecharge;
import cn.m4399.operate.support.app.AbsActivity;

public class PayStatusFragment extends OperateFragment implements StatusListener {

    /**
     * 支付的时候，是否需要查询支付状态 Key
     * boolean
     */
    public static final String KEY_NEED_REFRESH = "PayStatusFragment.KEY_NEED_REFRESH";
    private boolean mNeedInquiry;

    StatusInflator mStatusInflator;

    @Override
    protected int getLayoutId() {
        return mStatusInflator.layoutId;
    }

    @Override
    protected boolean initModel() {
        if (ApiRecharge.singleton().notReady()) {
            return false;
        }

        // 支付结果需要查询
        Bundle bundle = getArguments();
        if (bundle != null) {
            mNeedInquiry = bundle.getBoolean(KEY_NEED_REFRESH, false);
        } else {
            mNeedInquiry = false;
        }
        mStatusInflator = StatusFactory.newInflator(mNeedInquiry);

        return super.initModel();
    }

    @Override
    protected void initView() {
        mStatusInflator.inflate((AbsActivity) getActivity(), mRootView, this);
    }

    @Override
    public void onActivityFinish() {
        ApiRecharge.singleton().onFinished();
    }

    @Override
    public boolean onBackPressed() {
        finishActivity();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns the root built on an earlier call instead of calling super again.
        if (mRootView == null) {
            return super.onCreateView(inflater, container, savedInstanceState);
        } else {
            return mRootView;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // 界面可见时候，轮询查询支付状态
        if (mNeedInquiry && mStatusInflator instanceof StatusFactory.Processing) {
            ((StatusFactory.Processing) mStatusInflator).onResume(getActivity(), this);
        }
    }

    /**
     * The replacement fragment gets no arguments, so its initModel sees a null bundle, sets
     * mNeedInquiry to false and asks StatusFactory for the non-inquiry inflator.
     * commitAllowingStateLoss lets the swap go through even after the activity has saved its
     * state. Nothing happens once getActivity() returns null.
     */
    @Override
    public void onStatusChanged() {
        AbsActivity paymentActivity = (AbsActivity) getActivity();
        if (paymentActivity != null) {
            FragmentManager fragments = paymentActivity.getSupportFragmentManager();
            // 重建 fragment
            fragments.beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .replace(R.id.m4399_ope_fragment_container, new PayStatusFragment())
                    .commitAllowingStateLoss();
        }
    }
}
