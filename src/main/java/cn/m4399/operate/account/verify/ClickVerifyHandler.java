/*
 * Talks to the captcha service for the click challenge. requestUiModel fetches a base64 picture, a
 * prompt and a captcha id, and validate sends the user's tap points together with that id.
 * mCaptchaId is shared between the two calls, so validate depends on an earlier successful load,
 * and each new load replaces the id. Results return through OnEventView, where code 100 means
 * success and anything else forwards the server message.
 */
package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Pair;

import cn.m4399.operate.R;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.List;

import org.json.JSONObject;

class ClickVerifyHandler {
    private final OnEventView mView;
	private String mCaptchaId;
	
	public interface OnEventView {
		void onLoadingSuccess(Bitmap img, String text);
		void onLoadingFailure(String reason);
		void onVerifySuccess(RetValue rvs);
		void onVerifyFailure(String reason);
	}

    /**
     * Builds the JSON by hand against a 544x306 frame. For example, points (10,20) and (30,40)
     * give {"w":544,"h":306,"c":[{"x":10,"y":20},{"x":30,"y":40}]}, once the comma after the last
     * point is removed.
     */
    private String buildPosition(List<Pair<Integer, Integer>> positions) {
        StringBuilder builder = new StringBuilder("{\"w\":544,\"h\":306,\"c\":[");
        for (Pair<Integer, Integer> point: positions) {
            builder.append("{\"x\":").append(point.first).append(",\"y\":").append(point.second).append("},");
        }
        int start = builder.lastIndexOf(",");
        builder.replace(start, start + 1, ""); // remove , at end.

        return builder.append("]}").toString();
    }

	ClickVerifyHandler(OnEventView view) {
		mView = view;
	}

	void requestUiModel(String api) {
        Request.get().api(api).execute(JSONModel.class, new AlListener<JSONModel>() {
            @Override
            public void onFinished(AlResult<JSONModel> rst) {
                if (rst.code() == 100) {
                    JSONObject data = rst.data().json();

                    // The "img" field holds the picture as base64 and is decoded straight into a
                    // Bitmap. The "text" field is inserted into a localized prompt string.
                    byte[] base64 = Base64.decode(data.optString("img"), Base64.DEFAULT);
                    Bitmap img = BitmapFactory.decodeByteArray(base64, 0, base64.length);

                    // Kept for validate, which sends it as a parameter and also copies it into the
                    // returned RetValue.
                    mCaptchaId = data.optString("captchaId");
                    String txt = Res.getString(R.string.m4399_ope_verify_click_captcha_text,
                            data.optString("text"));

                    mView.onLoadingSuccess(img, txt);
                } else {
                    mView.onLoadingFailure(rst.message());
                }
            }
        });
	}

    void validate(List<Pair<Integer, Integer>> positions) {
        Request.get().api(API_VALIDATE_CLICK)
                .params("refer", "sdk")
                .params("captchaId", mCaptchaId)
                .params("v", buildPosition(positions))
                .execute(JSONModel.class, new AlListener<JSONModel>() {
                    @Override
                    public void onFinished(AlResult<JSONModel> rst) {
                        if (rst.code() == 100) {
                            JSONObject data = rst.data().json();
                            // The success value carries the token from the reply, the same captcha
                            // id and a type of "0".
                            RetValue rvs = new RetValue()
                                    .chain("v_token", data.optString("token"))
                                    .chain("captcha_id", mCaptchaId)
                                    .chain("type", "0");
                            mView.onVerifySuccess(rvs);
                        } else {
                            mView.onVerifyFailure(rst.message());
                        }
                    }
                });
    }

    private static final String API_VALIDATE_CLICK = "https://api.example/captcha/click-check.html";
}
