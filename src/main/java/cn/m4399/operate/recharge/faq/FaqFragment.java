/*
 * Shows the recharge FAQ as a full-screen HTML page loaded from the URL in the recharge config,
 * and adds a toolbar entry that opens the order history page.
 */
package cn.m4399.operate.recharge.faq;

import android.view.View;

import cn.m4399.operate.R;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.recharge.ApiRecharge;
import cn.m4399.operate.recharge.order.history.HistoryFragment;
import cn.m4399.operate.report.EventReport;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.HtmlFragment;

public class FaqFragment extends HtmlFullScreenFragment {

    /**
     * Builds the page and places it into the given activity, then files event 102 through
     * EventReport.reportOnce.
     */
    public static void show(AbsActivity activity) {
        HtmlFragment.Creator()
                .url(ApiRecharge.singleton().config().faqUrl)
                .clazz(FaqFragment.class)
                .navigation(0)
                .title(R.string.m4399_ope_pay_faq_fragment_title)
                .progress(1)
                .replace(activity, true);

        EventReport.reportOnce(102);
    }

    @Override
    protected void initView() {
        super.initView();

        // After the parent's view setup, adds the history entry layout to the navigation tools;
        // tapping it swaps this page for a HistoryFragment.
        mNavigation.toolsLayout(R.layout.m4399_ope_pay_hitory_entry, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replaceFragment(new HistoryFragment(), true);
            }
        });
    }
}
