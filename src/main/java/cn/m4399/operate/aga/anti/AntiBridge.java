/*
 * Package-private set of callbacks between the anti-addiction logic and its UI. It covers
 * heartbeat start and reset, foreground changes and stopping the watch. It also has show and
 * dismiss calls for each dialog, bubble and loading view, each given its entity plus a map of
 * parameters. The last two methods read and reset a remaining-time value.
 */
package cn.m4399.operate.aga.anti;

import cn.m4399.operate.aga.anti.entity.AgaDialogEntity;
import cn.m4399.operate.aga.anti.entity.AntiEntity;
import cn.m4399.operate.aga.anti.entity.AuthDialogEntity;
import cn.m4399.operate.aga.anti.entity.BubbleEntity;
import cn.m4399.operate.aga.anti.entity.LoadingEntity;
import cn.m4399.operate.aga.anti.entity.ManualCheckEntity;
import cn.m4399.operate.fv.FVBubbleEntity;
import cn.m4399.operate.fv.FVStatusEntity;

import java.util.Map;

interface AntiBridge {
    void onLoginHeartbeat(boolean isRealNameRegistered);

    void onResetHeartbeat();

    void onAppStateUpdated(boolean foreground);

    void onCancelWatch();

    void onDialogDismiss(Map<String, Object> params);

    void onDialogShow(AgaDialogEntity entity, Map<String, Object> params);

    /**
     * Receives the dialog entity, its countdown entity and a countdown time as an int, along with
     * the same parameter map.
     */
    void onCountDown(AgaDialogEntity dialog, Map<String, Object> params, AntiEntity.CountDownEntity countDown, int countDownTime);

    void onFVStatusDialogShow(FVStatusEntity entity, Map<String, Object> params);

    void onManualCheckDialogShow(ManualCheckEntity entity, Map<String, Object> params);

    void onAntiAuthDialogShow(AuthDialogEntity entity, Map<String, Object> params);

    void onFVBubbleShow(FVBubbleEntity mBubble, Map<String, Object> params);

    void onBubbleShow(BubbleEntity entity, Map<String, Object> params);

    void onLoadingDialogDismiss();

    void onLoadingDialogShow(LoadingEntity entity, Map<String, Object> params);

    int getTimeLast();

    void resetTimeLastAssistant();
}
