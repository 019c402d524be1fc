/*
 * Backs the share panel: obtain posts the device body plus the user's state and parses the reply
 * into a ShareEntity, which holds four lists of ItemEntity buttons plus an image URL and message
 * strings. saveImage caches a downloaded bitmap as a PNG in a pictures folder under the SDK main
 * directory. saveImageToGallery later requires that cached file to exist before writing the bitmap
 * into a new MediaStore image entry. deleteFolder removes the pictures folder, so a caller clears
 * it before caching a new image. Both save methods derive the file name from the URL in the same
 * way.
 */
package cn.m4399.operate.main.share;

import util.OperateUtils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import cn.m4399.operate.R;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;
import cn.m4399.operate.support.persist.SdkFileIO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

class ShareModel {
    private static final String API_SHARE = "https://m.4399api.com/openapiv2/share.html";

    static void saveImage(String bitmapUrl, Bitmap bitmap) {
        // Takes the last path segment as the file name: for "a/b/pic.png" the substring from the
        // last slash is "/pic.png", and removing the slashes leaves "pic.png".
        String imageName = bitmapUrl.substring(bitmapUrl.lastIndexOf("/")).replace("/", "");
        // Names ending in .jpg, .jpeg or .png are kept as they are; any other name gets a .jpg
        // suffix through addSuffix, while the bytes written below are still PNG-compressed.
        imageName = bitmapUrl.endsWith(".jpg") || bitmapUrl.endsWith(".jpeg")
                || bitmapUrl.endsWith(".png") ? imageName : OperateUtils.addSuffix(imageName, ".jpg");
        String folder = OperateUtils.join(new StringBuilder().append(AlContext.options().mainDir()), File.separator, "pictures");
        // Gives up without writing if the pictures folder can't be created.
        if (!SdkFileIO.mkdirsIfNeed(folder)) {
            return;
        }
        File file = new File(folder, imageName);
        try {
            // A file with the same name is left untouched, so a repeat call for the same URL
            // writes nothing; SharePresenter.savePicture deletes the folder first to get a fresh
            // copy.
            if (file.exists()) {
                return;
            }
            FileOutputStream outputStream = new FileOutputStream(file);
            // The quality value 100 has no effect for lossless PNG; any exception while writing is
            // swallowed by the empty catch.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
        } catch (Exception ignored) {
        }
    }

    static void saveImageToGallery(Context context, Bitmap bitmap, String bitmapUrl,
                                   AlListener<Void> listener) {
        // A null bitmap reports BAD at once, before the URL is read.
        if (bitmap == null) {
            listener.onFinished(AlResult.BAD);
            return;
        }

        String imageName = bitmapUrl.substring(bitmapUrl.lastIndexOf("/")).replace("/", "");
        imageName = bitmapUrl.endsWith(".jpg") || bitmapUrl.endsWith(".jpeg")
                || bitmapUrl.endsWith(".png") ? imageName : OperateUtils.addSuffix(imageName, ".jpg");
        String folder = OperateUtils.join(new StringBuilder().append(AlContext.options().mainDir()), File.separator, "pictures");

        File file = new File(folder, imageName);
        // The cached file only acts as a gate here: it must exist and WRITE_EXTERNAL_STORAGE must
        // be granted, otherwise the listener gets BAD. What reaches the gallery is the bitmap
        // argument, not the file's bytes.
        if (file.exists() && AlChecker.isPermissionGranted("android.permission.WRITE_EXTERNAL_STORAGE")) {
            try {
                ContentResolver resolver = context.getContentResolver();
                // Inserts a row with empty values into the external images collection; the
                // returned URI is then opened read-write and receives the PNG data.
                Uri url = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new ContentValues());
                OutputStream outputStream = context.getContentResolver().openOutputStream(url, "rw");
                boolean saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                outputStream.flush();
                outputStream.close();
                // OK only if compress returned true; any exception thrown along the way reports
                // BAD from the catch.
                listener.onFinished(saved ? AlResult.OK : AlResult.BAD);
            } catch (Exception e) {
                listener.onFinished(AlResult.BAD);
                e.printStackTrace();
            }
        } else {
            listener.onFinished(AlResult.BAD);
        }
    }

    static void deleteFolder() {
        // The same pictures directory saveImage writes to, handed to SdkFileIO.rm so the next
        // saveImage doesn't meet an old file of the same name.
        String directory = AlContext.options().mainDir() + File.separator + "pictures";
        SdkFileIO.rm(directory);
    }

    /**
     * 获取用户分享的游戏信息，分享面板。
     */
    static void obtain(AlListener<ShareEntity> listener) {
        // The provider's device body gets the current user's state added before posting; the
        // response is parsed into a ShareEntity and passed to the listener.
        Map body = OperateProvider.get().devBody();
        body.put("state", OperateProvider.get().user().state);
        Request.post()
                .api(API_SHARE)
                .body(body)
                .execute(ShareEntity.class, listener);
    }

    /**
     * 属性类
     */
    static class ItemEntity implements Serializable {
        /**
         * Drawable chosen from func in parse; it stays 0 for any func the switch doesn't list.
         */
        int icon;
        String name;
        /**
         * Action key read from the item, used both to pick the icon and to decide what a click
         * does.
         */
        String func;

        /**
         * 方法名和按钮图标的映射
         */
        void parse(JSONObject item) {
            name = item.optString("name");
            func = item.optString("func");
            // optString returns an empty string for a missing key, so the switch never gets null;
            // unknown keys leave icon unchanged.
            switch (func) {
                case "pm":
                    icon = R.drawable.m4399_ope_share_pm_icon;
                    break;
                case "make":
                    icon = R.drawable.m4399_ope_share_generate_icon;
                    break;
                case "feed":
                    icon = R.drawable.m4399_ope_share_feed_icon;
                    break;
                case "group":
                    icon = R.drawable.m4399_ope_share_group_icon;
                    break;
                case "qq":
                    icon = R.drawable.m4399_ope_share_qq_icon;
                    break;
                case "qzone":
                    icon = R.drawable.m4399_ope_share_qzone_icon;
                    break;
                case "wxpyq":
                    icon = R.drawable.m4399_ope_share_wzone_icon;
                    break;
                case "wxhy":
                    icon = R.drawable.m4399_ope_share_wechat_icon;
                    break;
                case "save":
                    icon = R.drawable.m4399_ope_share_save_icon;
                    break;
            }
        }
    }

    /**
     * 请求实体类
     */
    static class ShareEntity implements ResponseModel, Serializable {
        /**
         * The button order in all four lists is fixed by parse, not by the JSON order, and keys
         * absent from the response are skipped. The internal lists take feed, group, pm; the
         * external lists start with make (details) or save (pics), then the same four sharing
         * keys.
         */
        ArrayList<ItemEntity> detailsInternal = new ArrayList<>();
        ArrayList<ItemEntity> detailsExternal = new ArrayList<>();
        ArrayList<ItemEntity> picsInternal = new ArrayList<>();
        ArrayList<ItemEntity> picsExternal = new ArrayList<>();
        /**
         * Image URL from the pic object; savePictureClick passes it as the bitmapUrl that names
         * the cached file.
         */
        String url;
        String title;
        /**
         * These strings, down to shareSuccess, come from the share object and serve as toast
         * texts; for example, savePictureClick shows saveSuccess or saveFail.
         */
        String notGameBox;
        String notQQ;
        String notQZone;
        String notWeChat;
        String saveSuccess;
        String saveFail;
        String shareSuccess;
        String config;

        @Override
        public boolean isSuccess(int code, JSONObject body) {
            // The HTTP code argument isn't consulted; success is the JSONLint check that the
            // body's code field is 200 and result is not empty.
            return new JSONLint().same(200, "code").notEmpty("result").on(body);
        }

        private void add(ArrayList<ItemEntity> arrayList, JSONObject item) {
            // A null item, meaning the key was absent, is skipped, so the lists only hold parsed
            // entries.
            if (item != null) {
                ItemEntity entity = new ItemEntity();
                entity.parse(item);
                arrayList.add(entity);
            }
        }

        @Override
        public void parse(JSONObject body) {
            // A null body leaves all lists empty and the strings null; SharePresenter.obtain then
            // shows a toast instead of the panel.
            if (body == null) {
                return;
            }

            JSONObject detail = body.optJSONObject("detail");
            if (detail != null) {
                JSONObject internal1 = detail.optJSONObject("4399");
                if (internal1 != null) {
                    add(detailsInternal, internal1.optJSONObject("feed"));
                    add(detailsInternal, internal1.optJSONObject("group"));
                    add(detailsInternal, internal1.optJSONObject("pm"));
                }
                JSONObject external = detail.optJSONObject("other");
                if (external != null) {
                    add(detailsExternal, external.optJSONObject("make"));
                    add(detailsExternal, external.optJSONObject("qq"));
                    add(detailsExternal, external.optJSONObject("qzone"));
                    add(detailsExternal, external.optJSONObject("wxhy"));
                    add(detailsExternal, external.optJSONObject("wxpyq"));
                }
            }

            JSONObject pic = body.optJSONObject("pic");
            if (pic != null) {
                JSONObject internal2 = pic.optJSONObject("4399");
                if (internal2 != null) {
                    add(picsInternal, internal2.optJSONObject("feed"));
                    add(picsInternal, internal2.optJSONObject("group"));
                    add(picsInternal, internal2.optJSONObject("pm"));
                }
                JSONObject external = pic.optJSONObject("other");
                if (external != null) {
                    add(picsExternal, external.optJSONObject("save"));
                    add(picsExternal, external.optJSONObject("qq"));
                    add(picsExternal, external.optJSONObject("qzone"));
                    add(picsExternal, external.optJSONObject("wxhy"));
                    add(picsExternal, external.optJSONObject("wxpyq"));
                }
                // url is only set when a pic object exists; otherwise it stays null.
                url = pic.optString("url");
            }

            JSONObject share = body.optJSONObject("share");
            if (share != null) {
                title = share.optString("title");
                notGameBox = share.optString("not_gamebox");
                notQQ = share.optString("not_qq");
                notQZone = share.optString("not_qq_space");
                notWeChat = share.optString("not_weixin");
                saveSuccess = share.optString("save_success");
                saveFail = share.optString("save_fail");
                shareSuccess = share.optString("share_success");
            }
            config = body.optString("config");
        }
    }
}
