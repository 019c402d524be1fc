/*
 * Reads one generic dialog popup from JSON. The base class takes the buttons array, then id,
 * title, content, function name, sort value and type are copied, with 0 or empty-string defaults.
 */
package cn.m4399.operate.aga.anti.entity;

import org.json.JSONObject;

public class AntiDialogEntity extends ButtonsEntity {

    public String id;
    public String title;
    public String content;
    public String tips;
    public boolean onlyFirst;
    public int type;
    public int sort;
    public String funcname;

    @Override
    void parse(JSONObject object) {
        super.parse(object);
        // only_first counts as true only for the value 1.
        onlyFirst = object.optInt("only_first", 0) == 1;
        id = object.optString("id");
        content = object.optString("content");
        funcname = object.optString("funcname");
        tips = object.optString("tips");
        title = object.optString("title");
        sort = object.optInt("sort", 0);
        type = object.optInt("type", 0);
    }
}
