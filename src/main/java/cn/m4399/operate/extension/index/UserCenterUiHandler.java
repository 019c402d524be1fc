package cn.m4399.operate.extension.index;

import util.OperateUtils;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.Res;

/**
 * The unique page UI for handling the user center.
 */
public class UserCenterUiHandler {

    // Broadcast action that closes the user center html dialogs
    private static final String CLOSE_ACTION = "close.user.center.html.dialog" + OperateCenter.getInstance().getConfig().getGameKey();
    // Paddings computed once for the non-fullscreen layout
    private static int portPadding;
    /**
     * CLOSE_ACTION ends with the game key, so each game's close broadcast stays separate.
     */
    private static int landscapePadding;

    public static void screenHandle(Activity activity, View rootView, boolean isFullScreen) {
        CornerLinearLayout customContainer = (CornerLinearLayout) rootView.findViewById(R.id.m4399_ope_id_ll_container);
        //Consume clicks on the container
        customContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Nothing to do
            }
        });
        // The click listener above consumes clicks on the container.
        customContainer.fullscreen(isFullScreen);

        if (!isFullScreen && AlChecker.isActivityValid(activity)) {
            boolean isPortrait = OperateUtils.isPortrait();

            // Zero means not computed yet; each padding is set on the first non-fullscreen call
            // in its own orientation and kept for the process.
            int maxD = Math.max(Res.screenWidth(), Res.screenHeight());
            if (portPadding == 0) {
                //Add paddingTop when vertical screen
                // Portrait 1080x2340 gives 2340*3/16 = 438; landscape 2340x1080 gives the same,
                // since maxD is always the longer side.
                portPadding = maxD * 3 / 16;
            }
            if (landscapePadding == 0 && !isPortrait) {
                landscapePadding = maxD - UserCenterNewHandler.calculate(activity.getWindow(), "viceWidth");
            }
            int left = 0;
            int top = isPortrait ? portPadding : 0;
            int right = isPortrait ? 0 : landscapePadding;
            int bottom = 0;
            rootView.setPadding(left, top, right, bottom);
        }
    }

    public static void dismissAll(Activity activity) {
        Intent intent = new Intent(CLOSE_ACTION);
        // Closes html dialogs listening for CLOSE_ACTION, then the dialogs UserCenterNewHandler
        // tracks.
        activity.sendBroadcast(intent);
        UserCenterNewHandler.dismissAll(activity);
    }

    public static IntentFilter getIntentFilter() {
        IntentFilter i = new IntentFilter();
        i.addAction(CLOSE_ACTION);
        return i;
    }
}
