/*
 * Builds an error report. Each setter stores one named text field in an insertion-ordered map and
 * skips nulls, while free details gather in a JSON object. report() folds the details into the map
 * as "detail" and posts the map after the device body. Setters return this, so a report is chained
 * and ended with report(). An instance keeps its fields after sending.
 */
package cn.m4399.operate.report;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.network.Request;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports a failed or unexpected step of an SDK flow. Every field is optional; report() posts the
 * fields that were set, with the device body. The url is fixed rather than taken from the config,
 * because the config request itself is one of the reported steps.
 */
public class OpeExpReport {

    /**
     * The SDK's error report endpoint, the one crash dumps go to.
     */
    private static final String API_EXP_REPORT = "https://crash-report.example/openapiv2/report-index.html";

    /**
     * LinkedHashMap keeps the fields in the order they were first set; setting a field again
     * replaces its value in place.
     */
    private final Map<String, String> mFields = new LinkedHashMap<>();
    /**
     * Written only by detail(). It becomes the "detail" field when report() runs and it holds at
     * least one key.
     */
    private final JSONObject mDetail = new JSONObject();

    /**
     * A null value leaves the field out.
     */
    private OpeExpReport put(String key, String value) {
        // Skipping a null does not remove an earlier value for the same key.
        if (value != null) {
            mFields.put(key, value);
        }
        return this;
    }

    /**
     * Dotted name of the failed step, e.g. "pay.order".
     */
    public OpeExpReport action(String action) {
        return put("action", action);
    }

    /**
     * The request params, sent as one JSON text.
     */
    public OpeExpReport params(Map<String, String> params) {
        // The map becomes one JSON object text, for example {"a":"1"}; a null map leaves the field
        // out.
        return params(params == null ? null : new JSONObject(params).toString());
    }

    public OpeExpReport params(String params) {
        return put("params", params);
    }

    public OpeExpReport url(String url) {
        return put("url", url);
    }

    public OpeExpReport userAgent(String userAgent) {
        return put("user_agent", userAgent);
    }

    public OpeExpReport statusCode(int statusCode) {
        // An int is never null, so this field is always set; for example, 404 goes as "404".
        return put("status_code", String.valueOf(statusCode));
    }

    public OpeExpReport errorResponse(String errorResponse) {
        return put("error_response", errorResponse);
    }

    /**
     * The exception with its stack trace.
     */
    public OpeExpReport errorResponse(Exception e) {
        // Log.getStackTraceString gives the exception class, its message and the stack frames as
        // one text.
        return errorResponse(Log.getStackTraceString(e));
    }

    /**
     * The screen the step started from, by its simple class name.
     */
    public OpeExpReport entry(Activity activity) {
        // Reads the activity's class, so a null activity throws. An anonymous subclass has an
        // empty simple name.
        return entry(activity.getClass().getSimpleName());
    }

    public OpeExpReport entry(String entry) {
        return put("entry", entry);
    }

    /**
     * The intent as a URI, extras included. A null intent leaves the field out.
     */
    public OpeExpReport intent(Intent intent) {
        // URI_INTENT_SCHEME gives an "intent:" URI that keeps the action, data and extras in one
        // string.
        return put("intent", intent == null ? null : intent.toUri(Intent.URI_INTENT_SCHEME));
    }

    /**
     * Free key-value details, sent together as one JSON text in "detail". A null value removes the
     * key.
     */
    public OpeExpReport detail(String key, String value) {
        // JSONObject.put throws here only for a null key; the error is printed and the report goes
        // on without that detail.
        try {
            mDetail.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Posts asynchronously and ignores the response.
     */
    public void report() {
        // An empty detail object is not sent. A second report() replaces the earlier detail field
        // with the current text.
        if (mDetail.length() > 0) {
            put("detail", mDetail.toString());
        }
        Request.post()
                .api(API_EXP_REPORT)
                .body(OperateProvider.get().devBody())
                .body(mFields)
                .commit();
    }
}
