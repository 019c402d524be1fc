/*
 * Shows the recording introduction in a dialog, and after it is dismissed by either the button or
 * the close icon, opens the record menu only the first time for the current user. A per-uid
 * preference tracks that, and on small screens the scrolling text is limited to a fixed height.
 */
package cn.m4399.operate.video.record.container;

import util.OperateUtils;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import cn.m4399.operate.R;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.persist.SdkPreference;

class HelpDialog extends ActionDialog {

    public HelpDialog(Activity activity, AbsDialog.Builder builder) {
        // The layout is forced onto the builder, and the owner activity is kept so the close
        // action can reopen the menu on it.
        super(activity, builder.layout(R.layout.m4399_record_help_dialog));
        setOwnerActivity(activity);
    }

    /**
     * With reset false the flag is only read, as ApiRecordImpl.isFirst does; with reset true a
     * first read also clears it, so only one caller sees true.
     */
    static boolean isFirstEnter(boolean reset) {
        String key = "key_first_enter_" + OperateProvider.get().user().uid;
        boolean first = SdkPreference.get(key, true);
        if (first && reset) SdkPreference.set(key, false);
        return first;
    }

    static void showHelp(final Activity activity) {
        new HelpDialog(activity, new AbsDialog.Builder()
                .title(R.string.m4399_record_menu_introduce_title)
                .width(R.dimen.m4399_ope_dialog_width_304)
                .positiveButton(R.string.m4399_record_menu_introduce_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Because this call clears the flag, the menu appears after the first
                        // dismissal only; later dismissals just close.
                        if (isFirstEnter(true)) {
                            Menu.MenuDialog.showMenu(activity);
                        }
                    }
                }))
                .show();
    }

    @Override
    protected void onViewCreated() {
        View host = (ScrollView) findViewById(R.id.m4399_record_help_scroll);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) host.getLayoutParams();
        // Example: on a small screen the scroll view is set to 154 dp; otherwise its existing
        // params are reapplied unchanged.
        if (OperateUtils.isSmallScreen()) {
            params.height = Res.dip2px(154F);
        }
        host.setLayoutParams(params);
    }

    @Override
    protected void applyParams() {
        super.applyParams();

        // The close icon follows the same first-time rule as the positive button.
        setAction(R.id.m4399_ope_id_iv_close, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (isFirstEnter(true)) {
                    Menu.MenuDialog.showMenu(getOwnerActivity());
                }
            }
        });
    }
}
