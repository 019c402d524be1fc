/*
 * Parses the anti-addiction heartbeat response into the popups and timers the client shows. parse
 * reads the token, interval and remaining time, then gives each pop_config item to an entity class
 * chosen by its numeric type. It also collects countdown bubbles, an offline dialog and the
 * other_popups map. Finally it folds the main dialog, bubble and auth dialog into otherPopups by
 * their ids. Entity fields whose JSON is missing stay null, while otherPopups is always created.
 */
package cn.m4399.operate.aga.anti.entity;

import android.text.TextUtils;
import android.util.SparseArray;

import cn.m4399.operate.fv.FVBubbleEntity;
import cn.m4399.operate.fv.FVNarrativeEntity;
import cn.m4399.operate.fv.FVStatusEntity;
import cn.m4399.operate.support.network.ResponseModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AntiEntity implements ResponseModel {

    /**
     * 两次心跳请求时间间隔
     */
    public int interval;
    public String token;
    /**
     * 该设备防沉迷剩余的时间
     */
    public int timeRemain;
    public AgaDialogEntity agaDialogEntity;
    public BubbleEntity bubble;
    public AuthDialogEntity authDialogEntity;
    public ManualCheckEntity manualCheckEntity;
    public LoadingEntity loadingEntity;
    public AgaDialogEntity finalAgaDialogEntity;
    public CountDownEntity countDown;
    /**
     * Popups keyed by their other_popups key or by the entity id. The values have mixed types, so
     * readers must check the class before casting.
     */
    public Map<String, Object> otherPopups;

    public FVBubbleEntity fVBubbleEntity;
    public FVStatusEntity fVStatusEntity;
    /**
     * 该账号是否成年
     */
    public boolean adults;

    @Override
    public boolean isSuccess(int code, JSONObject result) {
        // Success depends only on the code argument; the response body is not inspected.
        return code == 200;
    }

    @Override
    public void parse(JSONObject result) {
        token = result.optString("token");
        interval = result.optInt("interval");
        timeRemain = result.optInt("time_remaining");
        // adults needs both verify_status and idcard_status to equal 1. Either one missing counts
        // as 0, which gives false.
        adults = result.optInt("verify_status", 0) == 1 && result.optInt("idcard_status", 0) == 1;
        // popup list
        JSONArray popups = result.optJSONArray("pop_config");
        if (popups != null) {
            int length = popups.length();
            if (length > 0) {
                // Each type slot keeps only the last matching item: two type-2 entries leave the
                // second bubble in bubble. Unknown types and non-object elements are skipped.
                for (int i = 0; i < length; i++) {
                    JSONObject object = popups.optJSONObject(i);
                    if (object != null) {
                        int type = object.optInt("type");
                        // In this list type 1 means the main AgaDialogEntity dialog, whereas in
                        // other_popups type 1 maps to AntiDialogEntity.
                        if (type == 1) {
                            agaDialogEntity = new AgaDialogEntity();
                            agaDialogEntity.parse(object);
                        } else if (type == 2) {
                            // 2=气泡框
                            bubble = new BubbleEntity();
                            bubble.parse(object);
                        } else if (type == 3) {
                            // 3=实名认证弹框
                            authDialogEntity = new AuthDialogEntity();
                            authDialogEntity.parse(object);
                        } else if (type == 4) {
                            // 4=人工实名认证弹框
                            manualCheckEntity = new ManualCheckEntity();
                            manualCheckEntity.parse(object);
                        } else if (type == 5) {
                            // 5 = loading 弹框
                            loadingEntity = new LoadingEntity();
                            loadingEntity.parse(object);
                        } else if (type == 6) {
                            // 6=fv气泡
                            fVBubbleEntity = new FVBubbleEntity();
                            fVBubbleEntity.parse(object);
                        } else if (type == 7) {
                            // 7=fv状态栏弹窗
                            fVStatusEntity = new FVStatusEntity();
                            fVStatusEntity.parse(object);
                        }
                    }
                }
            }
        }
        // count down
        JSONArray countDowns = result.optJSONArray("countdown");
        // countDown stays null when the countdown array is missing or empty.
        if (countDowns != null && countDowns.length() > 0) {
            countDown = new CountDownEntity();
            countDown.parse(countDowns);
        }

        // off line popup
        JSONObject object = result.optJSONObject("offline");
        if (object != null) {
            // The offline dialog is kept only for type 1; any other type leaves
            // finalAgaDialogEntity null.
            int type = object.optInt("type");
            // 下线的弹框只支持这个格式
            if (type == 1) {
                finalAgaDialogEntity = new AgaDialogEntity();
                finalAgaDialogEntity.parse(object);
            }
        }

        //other popup
        JSONObject object1 = result.optJSONObject("other_popups");
        // Always created, even without other_popups, so the merge steps below and callers never
        // see a null map.
        otherPopups = new HashMap<>();
        if (object1 != null) {
            Iterator<String> keys = object1.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject object11 = object1.optJSONObject(key);
                if (object11 == null) {
                    return;
                }
                int type = object11.optInt("type");
                Object entity = null;
                // This dispatch differs from pop_config: type 1 builds AntiDialogEntity, type 5
                // builds AgaDialogEntity, and type 8 adds FVNarrativeEntity. Keys whose type
                // matches none of these are left out of the map.
                if (type == 1) {
                    entity = new AntiDialogEntity();
                    ((AntiDialogEntity) entity).parse(object11);
                } else if (type == 2) {
                    // 2=气泡框
                    entity = new BubbleEntity();
                    ((BubbleEntity) entity).parse(object11);
                } else if (type == 3) {
                    // 3=实名认证弹框
                    entity = new AuthDialogEntity();
                    ((AuthDialogEntity) entity).parse(object11);
                } else if (type == 4) {
                    // 4=人工实名认证弹框
                    entity = new ManualCheckEntity();
                    ((ManualCheckEntity) entity).parse(object11);
                } else if (type == 5) {
                    entity = new AgaDialogEntity();
                    ((AgaDialogEntity) entity).parse(object11);
                } else if (type == 6) {
                    // 6=fv气泡
                    entity = new FVBubbleEntity();
                    ((FVBubbleEntity) entity).parse(object11);
                } else if (type == 7) {
                    // 7=fv状态栏弹窗
                    entity = new FVStatusEntity();
                    ((FVStatusEntity) entity).parse(object11);
                } else if (type == 8) {
                    // 8=fv叙事弹窗
                    entity = new FVNarrativeEntity();
                    ((FVNarrativeEntity) entity).parse(object11);
                }
                if (entity != null) {
                    otherPopups.put(key, entity);
                }
            }
        }

        // Adds the main dialog, bubble and auth dialog to otherPopups under their own ids, but an
        // entry already stored under that id from other_popups wins. For example, an other_popups
        // key "a1" plus agaDialogEntity.id "a1" keeps the other_popups entity. Empty ids are never
        // added.
        if (agaDialogEntity != null
                && !TextUtils.isEmpty(agaDialogEntity.id)
                && !otherPopups.containsKey(agaDialogEntity.id)) {
            otherPopups.put(agaDialogEntity.id, agaDialogEntity);
        }

        if (bubble != null
                && !TextUtils.isEmpty(bubble.id)
                && !otherPopups.containsKey(bubble.id)) {
            otherPopups.put(bubble.id, bubble);
        }

        if (authDialogEntity != null
                && !TextUtils.isEmpty(authDialogEntity.id)
                && !otherPopups.containsKey(authDialogEntity.id)) {
            otherPopups.put(authDialogEntity.id, authDialogEntity);
        }
    }

    /**
     * Countdown bubbles indexed by moment. moments keeps the order in which they appeared, and map
     * finds the bubble for a given moment.
     */
    public static class CountDownEntity {

        public SparseArray<BubbleEntity> map = new SparseArray<>();
        public List<Integer> moments = new ArrayList<>();

        private void parse(JSONArray jsonArray) {
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject object = jsonArray.optJSONObject(i);
                if (object == null) continue;
                int type = object.optInt("type");
                // moment
                if (type == 2) {
                    // A missing moment becomes -1. A repeated moment is appended to moments again,
                    // while map keeps only the later bubble.
                    int time = object.optInt("moment", -1);
                    BubbleEntity entity = new BubbleEntity();
                    entity.parse(object);
                    moments.add(time);
                    map.put(time, entity);
                }
            }
        }
    }
}
