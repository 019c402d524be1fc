/*
 * Parses an underage notice dialog with a title, tip text, and OK and cancel buttons, exposed
 * through getters.
 */
package cn.m4399.operate.aga.anti.entity;

import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

public class UnderAgaDialogEntity implements ResponseModel {

    private String title;
    private String content;
    private BtnEntity btnOk;
    private BtnEntity btnCancel;

    public BtnEntity getBtnCancel() {
        return btnCancel;
    }

    public BtnEntity getBtnOk() {
        return btnOk;
    }

    public String getContent() {
        return content;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean isSuccess(int code, JSONObject result) {
        // Ignores the code argument; success is judged from the response object by a JSONLint
        // chain.
        return new JSONLint().same(200, "code").notEmpty("result").on(result);
    }

    @Override
    public void parse(JSONObject result) {
        title = result.optString("title", "");
        // The content getter returns the under_age_tip value, which is empty when the key is
        // absent.
        content = result.optString("under_age_tip", "");
        // Buttons are never null: a missing btn_ok or btn_cancel yields an empty BtnEntity whose
        // getters return null.
        btnOk = new BtnEntity().parse(result.optJSONObject("btn_ok"));
        btnCancel = new BtnEntity().parse(result.optJSONObject("btn_cancel"));
    }
}
