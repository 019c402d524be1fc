/*
 * Builds and shows a banner reminder from a BubbleEntity: the content text, optionally followed by
 * an orange inline link that reports taps to the given listener, plus a negative action with a
 * countdown.
 */
package cn.m4399.operate.aga.anti;

import util.OperateUtils;

import android.app.Activity;
import android.view.View;

import cn.m4399.operate.R;
import cn.m4399.operate.aga.anti.entity.BubbleEntity;
import cn.m4399.operate.aga.anti.entity.LinkEntity;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.BannerNotification;
import cn.m4399.operate.component.VirtualKey;
import cn.m4399.operate.component.notch.NotchScreenCompat;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlText;

/**
 * Bubble reminding tips.
 */
class Bubble {
    /**
     * The notification is returned even when the layout lacks the content view; in that case it is
     * neither configured nor shown.
     */
    static BannerNotification show(Activity host, BubbleEntity entity,
                                   AlListener<String> alListener) {
        BannerNotification notification = BannerNotification.create();
        View rootView = AlContext.inflate(R.layout.m4399_ope_banner_anti_bubble);
        notification.content(rootView);
        AlignTextView atvContent = rootView.findViewById(R.id.m4399_ope_id_atv_content);
        if (atvContent != null) {
            atvContent.setOnALabelClick(alListener);
            LinkEntity link = entity.link;
            // A link is appended only when AlText.nonEmpty accepts both url and name. Its href is
            // the customonclick: prefix followed by the URL, and label taps go to alListener.
            atvContent.drawText(
                    AlText.nonEmpty(link.url, link.name) ?
                            entity.content + "  <a href='customonclick:" + link.url
                                    + "' style='color:#ffa92d'>" + link.name + "</a>"
                            : entity.content,
                    R.color.m4399_ope_color_ffffff, 2.5f, 13);
            // countDownTime is in seconds; for example, 5 becomes 5000 ms. The long literal keeps
            // the multiplication from overflowing int.
            notification.negativeAction(entity.text, entity.countDownTime * 1000L);

            // The horizontal offset is 0 in portrait with no notch. Otherwise it is the
            // navigation-bar height from VirtualKey.
            notification.width(host.getResources().getDimensionPixelOffset(R.dimen.m4399_ope_banner_width))
                    .x(OperateUtils.orientationPortrait() && (NotchScreenCompat.notchWidth() == 0) ?
                            0 : VirtualKey.navBarHeight(false, host)).show(true);
        }

        return notification;
    }
}
