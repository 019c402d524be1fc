/*
 * Parses the login agreement response into its texts and two optional buttons, each with a label
 * and a func string that AgreementDialog switches on. The response counts as a success through the
 * JSONLint chain on "code" (against 200) and a non-empty "result".
 */
package cn.m4399.operate.account;

import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

/**
 * 登录授权协议实体
 */
class AgreementEntity implements ResponseModel {
    /**
     * 标题
     */
    String title;
    /**
     * 内容
     */
    String content;
    /**
     * 提示语
     */
    String tips;
    /**
     * 阅读
     */
    String read;

    /**
     * 确定按钮名字
     */
    String ok;
    /**
     * 确定按钮 func
     */
    String okFunc;

    /**
     * 取消按钮名字
     */
    String cancel;
    /**
     * 取消按钮 func
     */
    String cancelFunc;

    @Override
    public boolean isSuccess(int i, JSONObject data) {
        return new JSONLint()
                .same(200, "code")
                .notEmpty("result")
                .on(data);
    }

    @Override
    public void parse(JSONObject data) {
        // Missing text keys become empty strings through optString, not null.
        title = data.optString("title");
        content = data.optString("content");
        tips = data.optString("tips");
        read = data.optString("read");

        JSONObject btnConfirm = data.optJSONObject("btn_ok");
        // A missing "btn_ok" object leaves both ok and okFunc null. AgreementDialog then passes
        // null for the positive button.
        this.ok = null == btnConfirm ? null : btnConfirm.optString("name");
        this.okFunc = null == btnConfirm ? null : btnConfirm.optString("func");

        JSONObject btnCancel = data.optJSONObject("btn_cancel");
        // The cancel button follows the same rule: without "btn_cancel", cancel and cancelFunc
        // stay null.
        this.cancel = null == btnCancel ? null : btnCancel.optString("name");
        this.cancelFunc = null == btnCancel ? null : btnCancel.optString("func");

    }
}
