/*
 * Base for the classes that fill the pay status pages. inflate() builds the navigation bar with a
 * title and a back action, then calls addToolsLayout() so the subclass can add its tools to that
 * bar. _Status() fills the icon, subject and details from the current PayStatus. orderModel() and
 * payStatus() read ApiRecharge again on every call, so they always return its current order and
 * status.
 */
package cn.m4399.operate.recharge.status;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.recharge.ApiRecharge;
import cn.m4399.operate.recharge.order.OrderModel;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.Navigation;

/**
 * Fills one kind of pay status page. Subclasses set layoutId in their constructor and add their
 * own views after super.inflate, which sets up the navigation bar.
 */
abstract class StatusInflator {
    /**
     * The layout resource of the page; it stays 0 until the subclass constructor sets it.
     */
    int layoutId;

    void inflate(AbsActivity activity, View parent, StatusListener listener) {
        _Navigation(activity, parent);
    }

    /**
     * Puts the page's own tools on the right of the navigation bar.
     */
    abstract void addToolsLayout(AbsActivity activity, Navigation navigation);

    OrderModel orderModel() {
        return ApiRecharge.singleton().order();
    }

    PayStatus payStatus() {
        return ApiRecharge.singleton().status();
    }

    void _Navigation(final AbsActivity activity, View parent) {
        Navigation navigation = new Navigation(parent)
                .title(R.string.m4399_ope_pay_action_4399)
                .backAction(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The back arrow behaves exactly like the system back key.
                        activity.onBackPressed();
                    }
                });
        // Called once the title and back action are set, so the subclass adds its tools to a bar
        // that is otherwise complete.
        addToolsLayout(activity, navigation);
    }

    /**
     * Shows the status icon, the subject in the status colour, and the details.
     */
    void _Status(View parent) {
        // The parent view must contain the icon, subject and details views, because each
        // findViewById result is used without a null check.
        PayStatus status = payStatus();

        ((ImageView) parent.findViewById(R.id.m4399_ope_pay_status_icon)).setImageResource(status.icon);

        TextView subject = (TextView) parent.findViewById(R.id.m4399_ope_pay_status_subject);
        subject.setText(status.subject);
        // status.color_2 is a color resource id, resolved through Res.
        subject.setTextColor(Res.getColor(status.color_2));

        ((TextView) parent.findViewById(R.id.m4399_ope_pay_status_details)).setText(status.details);
    }
}
