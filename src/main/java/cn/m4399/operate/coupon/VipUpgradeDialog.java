/*
 * Shows a VIP upgrade dialog from a VipUpgradeModel: title, tips, a button label and a grid of
 * benefit items. The grid is bound through AlAdapter with VipUpgradeViewHolder. It starts
 * collapsed, and the touch listener blocks vertical drags until spread() expands it. spread()
 * hides decoration, enables the scrollbar and resizes the grid. The main button and the close icon
 * both go through appear(), which posts a read mark on a background thread and dismisses. On the
 * login path, appear() first starts the VIP coupon request. The main button then also opens a
 * ViceDialog when the model has a url.
 */
package cn.m4399.operate.coupon;

import util.OperateUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.GridView;

import cn.m4399.operate.R;
import cn.m4399.operate.extension.person.ViceDialog;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.report.EventReport;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlAdapter;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.network.Request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

class VipUpgradeDialog extends AbsDialog {
    private static final String API_VIP_READ = "https://m.4399api.com/openapiv2/boxVip-read.html";

    private final VipUpgradeProvider.VipUpgradeModel vipUpgradeModel;
    /**
     * False until spread() runs; the grid's touch listener reads it to decide whether to block
     * scrolling.
     */
    private boolean spread;
    /**
     * True when the dialog comes from the login path; it decides whether closing chains to
     * VipCouponProvider, and it is passed on to ViceDialog.
     */
    private final boolean fromLogin;

    VipUpgradeDialog(Activity activity, VipUpgradeProvider.VipUpgradeModel vipUpgradeModel,
                     boolean fromLogin) {
        super(activity, new Builder()
                .layout(R.layout.m4399_ope_vip_upgrade_dialog)
                .width(R.dimen.m4399_operate_vip_upgrade_dialog_width)
                .theme(R.style.m4399_Operate_Theme_Dialog_Content_Translucent));
        this.fromLogin = fromLogin;
        this.vipUpgradeModel = vipUpgradeModel;
        setOwnerActivity(activity);
    }

    @Override
    protected void applyParams() {
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onViewCreated() {
        setText(R.id.m4399_ope_vip_upgrade_dialog_tv_title, vipUpgradeModel.title);
        setText(R.id.m4399_ope_vip_upgrade_dialog_tv_desc, vipUpgradeModel.tips);
        setText(R.id.m4399_ope_id_btn_vip_upgrade_get, vipUpgradeModel.name);

        GridView gridview = findViewById(R.id.m4399_ope_vip_upgrade_gridview);
        gridview.setVerticalScrollBarEnabled(false);
        List<JSONObject> data = new ArrayList<>();
        for (int w = 0; w < vipUpgradeModel.content.length(); w++) {
            data.add(vipUpgradeModel.content.optJSONObject(w));
        }
        gridview.setAdapter(new AlAdapter(gridview, data, VipUpgradeViewHolder.class, R.layout.m4399_ope_vip_upgrade_dialog_item));
        gridview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming ACTION_MOVE while collapsed stops the grid from scrolling; after
                // spread() sets the flag, moves pass through.
                return event.getAction() == MotionEvent.ACTION_MOVE && !spread;
            }
        });
        setAction(R.id.m4399_ope_id_btn_vip_upgrade_get, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // appear() runs first, so the read mark and the dismissal happen even when url is
                // empty and nothing else opens.
                appear();
                EventReport.reportOnce(123);
                if (TextUtils.isEmpty(vipUpgradeModel.url)) {
                    return;
                }
                new ViceDialog(getOwnerActivity(), vipUpgradeModel.url, true,
                        2, fromLogin).show();
            }
        });
        setAction(R.id.m4399_ope_vip_upgrade_iv_close, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                appear();
            }
        });
        setAction(R.id.m4399_ope_vip_upgrade_tv_equity, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                spread();
            }
        });
        setAction(R.id.m4399_ope_vip_upgrade_iv_spread, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                spread();
            }
        });
    }

    //标记已读并关闭弹窗
    private void appear() {
        // Only a login-triggered dialog chains to the coupon request, so the two dialogs appear
        // one after another rather than together.
        if (fromLogin) {
            VipCouponProvider.request();
        }
        // The read mark is posted off the main thread and its response is ignored.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> data = OperateProvider.get().devBody();
                data.put("state", OperateProvider.get().user().state);
                Request.post()
                        .api(API_VIP_READ)
                        .body(data)
                        .execute();
            }
        }).start();
        dismiss();
    }

    //弹窗展开
    private void spread() {
        EventReport.reportOnce(122);
        // Set before anything else so the touch listener stops blocking drags as soon as the grid
        // grows.
        spread = true;
        setVisible(R.id.m4399_ope_vip_upgrade_stationery_bg, false);
        setInflatable(R.id.m4399_ope_vip_upgrade_tv_equity, false);
        setInflatable(R.id.m4399_ope_vip_upgrade_iv_spread, false);
        setVisible(R.id.m4399_ope_vip_upgrade_right_silk, false);
        setVisible(R.id.m4399_ope_vip_upgrade_ll_below, false);
        setVisible(R.id.m4399_ope_vip_upgrade_iv_stroke, false);
        setVisible(R.id.m4399_ope_vip_upgrade_iv_close, true);
        GridView gridview = findViewById(R.id.m4399_ope_vip_upgrade_gridview);
        gridview.setVerticalScrollBarEnabled(true);
        gridview.canScrollVertically(-1);
        setGridViewHeight(gridview);
    }

    //按行计算GridView的高度，条目过多时使用固定高度
    private void setGridViewHeight(GridView gridView) {
        // Fewer than 3 items keep the layout's own height.
        Adapter adapter = gridView.getAdapter();
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        if (count < 3) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = gridView.getLayoutParams();
        boolean landscape = OperateUtils.isLandscape();
        // Rows are summed only when the count is at most 9 in landscape or at most 6 in portrait;
        // larger lists get a fixed 308dp (landscape) or 208dp (portrait). Example: portrait, 3
        // columns, 5 items gives i = 0 and 3, so two rows, each its measured height plus 10dp.
        if ((!landscape || count <= 9) && (landscape || count <= 6)) {
            int nCol = gridView.getNumColumns();
            int totalHeight = 0;
            for (int i = 0; i < adapter.getCount(); i += nCol) {
                View listItem = adapter.getView(i, null, gridView);
                // A spec of 0 means UNSPECIFIED for both dimensions, so each row's first item
                // reports its natural height.
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight() + Res.dip2px(10);
            }
            layoutParams.height = totalHeight;
        } else {
            layoutParams.height = landscape ? Res.dip2px(308) : Res.dip2px(208);
        }
        gridView.setLayoutParams(layoutParams);
    }
}
