/*
 * Response model for the captcha image request: success means the JSON "code" equals 100, and
 * parse decodes two Base64 images plus the captcha id.
 */
package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import cn.m4399.operate.support.network.ResponseModel;

import org.json.JSONObject;

class BlockModel implements ResponseModel {
    Bitmap block;
    String captchaId;
    Bitmap source;

    @Override
    public boolean isSuccess(int i, JSONObject jsonObject) {
        return jsonObject.optInt("code") == 100;
    }

    @Override
    public void parse(JSONObject json) {
        byte[] blockBase64 = Base64.decode(json.optString("img"), Base64.DEFAULT);
        Bitmap sourceImg = BitmapFactory.decodeByteArray(blockBase64, 0, blockBase64.length);
        // Keeps only the top third of the decoded "img" picture as the background. For example, a
        // 300x450 image yields 300x150.
        source = Bitmap.createBitmap(sourceImg, 0, 0, sourceImg.getWidth(), sourceImg.getHeight() / 3);

        byte[] imgBase64 = Base64.decode(json.optString("img2"), Base64.DEFAULT);
        // "img2" is decoded whole and becomes the piece that BlockContainer draws over the
        // background.
        block = BitmapFactory.decodeByteArray(imgBase64, 0, imgBase64.length);
        captchaId = json.optString("captchaId");
    }
}
