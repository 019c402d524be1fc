/*
 * Reads a button's name and function name from JSON into private fields exposed by getters.
 */
package cn.m4399.operate.aga.anti.entity;

import org.json.JSONObject;

public class BtnEntity {

    private String name;
    private String func;

    public String getFunc() {
        return func;
    }

    public String getName() {
        return name;
    }

    /**
     * On null input it returns a fresh BtnEntity instead of this, whose getters give null.
     * Otherwise, missing keys become empty strings.
     */
    BtnEntity parse(JSONObject jsonObject) {
        if (jsonObject == null) {
            return new BtnEntity();
        }
        name = jsonObject.optString("name", "");
        func = jsonObject.optString("func", "");
        return this;
    }
}
