/*
 * Shows a face-verification bubble as a banner notification and returns the banner so the caller
 * can control it. The banner inflates its own layout, fills the title and aligned content from an
 * FVBubbleEntity, and uses the entity's negative button name for its single action. Labelled spans
 * clicked in the content come back through onFinished, which passes them to ALabelSupport with the
 * activity stored by the most recent show call.
 */
package cn.m4399.operate.fv;

import util.OperateUtils;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.component.ALabelSupport;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.BannerNotification;
import cn.m4399.operate.component.VirtualKey;
import cn.m4399.operate.component.notch.NotchScreenCompat;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

public class FVBubble implements AlListener<String> {
    private Activity activity;

    public BannerNotification show(Activity activity, FVBubbleEntity fVBubbleEntity) {
        // The activity is stored because onFinished needs it. A later show call overwrites it, and
        // label clicks from earlier banners will then use the new activity too.
        this.activity = activity;
        BannerNotification notification = BannerNotification.create();
        View view = AlContext.inflate(R.layout.m4399_ope_face_verify_bubble);
        notification.content(view);
        TextView titleView = view.findViewById(R.id.m4399_ope_id_fv_title);
        AlignTextView contentView = view.findViewById(R.id.m4399_ope_id_fv_content);
        contentView.setOnALabelClick(this);
        titleView.setText(fVBubbleEntity.title);
        // An empty title hides the title view instead of leaving a blank line.
        titleView.setVisibility(TextUtils.isEmpty(fVBubbleEntity.title) ? View.GONE : View.VISIBLE);
        contentView.drawText(fVBubbleEntity.content, R.color.m4399_ope_color_deffffff, 2f, 12);
        notification.negativeAction(fVBubbleEntity.negativeButtonEntity.name, 0L);
        // Shift the banner by the navigation bar height unless the screen state and notch allow it to sit at the edge
        notification.width(activity.getResources().getDimensionPixelOffset(R.dimen.m4399_ope_banner_width))
                .x(!OperateUtils.isFullScreen() || NotchScreenCompat.notchWidth() != 0
                        ? VirtualKey.navBarHeight(false, activity) : 0)
                .show(true);
        return notification;
    }

    @Override
    public void onFinished(AlResult<String> response) {
        ALabelSupport.onALabelClick(activity, this, response.data());
    }
}
