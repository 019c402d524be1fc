/*
 * Holds settings with fluent setters: each setter returns this, so calls chain. The debuggable
 * flag also has a getter, while the app context is only stored.
 */
package cn.m4399.operate.account.onekey.api;

import android.content.Context;

/**
 * Settings for the one-key login's initialization.
 */
public class Options {
    private boolean debuggable;
    private Context appContext;

    public Options debuggable(boolean debuggable) {
        this.debuggable = debuggable;
        return this;
    }

    public boolean debuggable() {
        return debuggable;
    }

    public Options appContext(Context appContext) {
        this.appContext = appContext;
        return this;
    }
}
