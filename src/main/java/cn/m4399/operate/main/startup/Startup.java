/*
 * Fetches and shows startup images. requestImage posts the device body and user state, parses the
 * result array into Result entries, stores them in the static results list and preloads each
 * image. Preloading sets packing to where the image will be shown from: a local file for GIFs, or
 * the URL as cache key for PNGs; any other entry is removed. showDialog opens a StartupDialog for
 * the first entry when it is ready and unseen, and calls the comment provider's autoProvider
 * either at once or when the dialog is dismissed. StartupDialog consumes results from the front,
 * so this list is state both classes share.
 */
package cn.m4399.operate.main.startup;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import cn.m4399.operate.R;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.persist.SdkFileIO;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Startup {
    /**
     * Shared with StartupDialog, which reads PNGs back from this loader's memory cache.
     */
    static final ImageLoader sImageLoader = new ImageLoader();

    private static final String STARTUP_INDEX = "https://m.4399api.com/openapiv2/startupAd-index.html";

    /**
     * Matched with endsWith on URLs and paths, so only the trailing characters are compared and no
     * dot is required.
     */
    static final String TAG_PNG = "png";
    static final String TAG_GIF = "gif";

    /**
     * Replaced by each successful requestImage and emptied from the front by StartupDialog as
     * images are closed.
     */
    static List<StartupModel.Result> results = new ArrayList<>();

    /**
     * 开屏图加载和分类
     */
    private static void preloadImage(List<StartupModel.Result> results) {
        // 循环预加载图片
        for (int i = 0; i < results.size(); i++) {
            // requestImage passes Startup.results itself, so the parameter and the field are one
            // list, and removals below are seen by this loop.
            String url = results.get(i).image;

            // gif 图下载后写入文件
            if (url.endsWith(TAG_GIF)) {
                // GIFs go under the app's external files directory in special_shaped and are named
                // by list index, e.g. 0_shaped.gif for the first entry.
                String filePath = AlContext.appContext().getExternalFilesDir(null)
                        .getAbsolutePath();
                String badgeDir = SdkFileIO.join(filePath, "special_shaped");
                String packagePathName = SdkFileIO.join(badgeDir, i + "_shaped.gif");
                // A file left at this index by an earlier run is deleted first, so StartupDialog's
                // exists-and-non-empty check only passes once the new download has been written.
                new File(packagePathName).delete();
                sImageLoader.loadGif(packagePathName, url);
                // packing is set before the download finishes; StartupDialog checks the file
                // itself before showing it.
                Startup.results.get(i).setPacking(packagePathName);
            }
            // 如果图片是PNG静图，则需要缓存，如果需要再读取
            else if (url.endsWith(TAG_PNG)) {
                // The URL doubles as the cache key; StartupDialog shows the image only once
                // getBitmap returns it.
                sImageLoader.loadBitmap(url);
                Startup.results.get(i).setPacking(url);
            } else {
                // Entries that are neither GIF nor PNG are dropped, and i-- keeps the next entry,
                // which moves into slot i, from being skipped. With [a.jpg, b.png], index 0 is
                // removed, i drops to -1, the loop increments it to 0, and b.png is handled.
                Startup.results.remove(i);
                // 移除后下一项移到当前位置
                i--;
            }
        }
    }

    /**
     * 打开 APP 时加载图片
     */
    public static void requestImage() {
        HashMap body = OperateProvider.get().devBody();
        body.put("state", OperateProvider.get().user().state);

        Request.post()
                .api(STARTUP_INDEX)
                .body(body)
                .execute(StartupModel.class, new AlListener<StartupModel>() {
                    @Override
                    public void onFinished(AlResult<StartupModel> result) {
                        // Needs both model success and code 200; otherwise the earlier results
                        // stay in place.
                        if (!result.success() || result.code() != 200) {
                            return;
                        }
                        results = result.data().results;
                        preloadImage(results);
                    }
                });
    }

    /**
     * 显示开屏图
     */
    public static void showDialog(Activity activity) {
        // Shown only when the first entry has a packing and hasn't been shown; the shown flag
        // stops a later showDialog call from opening it again.
        boolean need = results.size() > 0 && !TextUtils.isEmpty(results.get(0).packing)
                && !results.get(0).shown;
        if (!need) {
            OperateProvider.get().commentProvider.autoProvider();
        } else {
            results.get(0).shown = true;
            // The dialog takes its image from results in onViewCreated, not from this URL.
            StartupDialog dialog = new StartupDialog(activity, "about:blank",
                    2,
                    new AbsDialog.Builder()
                            .layout(R.layout.m4399_ope_special_shaped_dialog)
                            .theme(R.style.m4399_Operate_Theme_Dialog_Content_Translucent));

            // autoProvider runs on both paths: directly when nothing is shown, or here once the
            // dialog goes away.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    OperateProvider.get().commentProvider.autoProvider();
                }
            });
            dialog.show();
        }
    }

    /**
     * 开屏图数据
     */
    static class StartupModel implements ResponseModel {
        List<Result> results = new ArrayList<>();

        @Override
        public boolean isSuccess(int code, JSONObject body) {
            // Only HTTP 200 with a non-null body counts, which parse relies on when it reads body
            // without a null check.
            return code == 200 && body != null;
        }

        @Override
        public void parse(JSONObject body) {
            JSONArray array = body.optJSONArray("result");

            // A missing result array yields an empty list, and null elements are skipped.
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject images = array.optJSONObject(i);

                if (images != null) {
                    results.add(new Result(
                            images.optString("id"),
                            images.optString("activity_id"),
                            images.optString("image"),
                            images.optJSONObject("enter")));
                }
            }
        }

        static class Result {
            /**
             * 动态开屏图id
             */
            String id;
            /**
             * 活动id
             */
            String activityId;
            /**
             * 开屏图片地址
             */
            String image;
            /**
             * 开屏图跳转信息
             */
            JSONObject enter;
            /**
             * 开屏图加载路径
             */
            String packing;
            /**
             * 是否已显示过开屏
             */
            boolean shown;

            Result(String id, String activityId, String image, JSONObject enter) {
                this.id = id;
                this.activityId = activityId;
                this.image = image;
                this.enter = enter;
            }

            void setPacking(String packing) {
                this.packing = packing;
            }
        }
    }
}
