/*
 * Contract for response models: isSuccess tells from the response's code and body whether it
 * carries this model's data, and parse reads that data into the model.
 */
package cn.m4399.operate.support.network;

import org.json.JSONObject;

/**
 * A model filled from a JSON response. Models are created reflectively, so each needs a no-arg
 * constructor.
 */
public interface ResponseModel {
    /**
     * @param code The response's code field
     * @param json The whole response
     * @return Whether the response holds the data this model parses
     */
    boolean isSuccess(int code, JSONObject json);

    void parse(JSONObject json);
}
