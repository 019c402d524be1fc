/*
 * Keeps the GameBox download settings parsed from a JSON config in a static model and, when
 * GameBox can't be used, shows a download dialog or an install or progress toast. parse must run
 * first: until it stores a model, provide() returns null and the show overloads that take a prompt
 * return silently. init resolves the redirect target of the apk url in the background and
 * overwrites apkDownloadUrl with it. show builds a UrlProjection pinned to the GameBox package,
 * and start stores the prompt as the download tips and lets the WebkitDownloader subclass choose
 * between a toast and the dialog.
 */
package cn.m4399.operate.action;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import cn.m4399.operate.R;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.download.UrlProjection;
import cn.m4399.operate.support.download.WebkitDownloader;
import cn.m4399.operate.support.network.Method;
import cn.m4399.operate.support.network.Request;

import java.io.File;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class GameBoxDownload {
    /**
     * All instances share this model, and each successful parse replaces it whole. GameBoxAction
     * reads its prompts from it through provide().
     */
    private static BoxDownloadModel boxDownloadArgs;

    public static BoxDownloadModel provide() {
        return boxDownloadArgs;
    }

    private void start(final Activity activity, UrlProjection projection, String prompt,
            final boolean purpose, final String from) {
        // This writes to the shared model, so the dialog shows the tips from the most recent show
        // call.
        boxDownloadArgs.download.tips = prompt;
        new WebkitDownloader() {
            @Override
            protected void downloadImpl(final UrlProjection projection) {
                // The status is looked up again from the projection for this url, and purpose is
                // passed both to status and to the dialog.
                int status = WebkitDownloader.getProjection(projection.url()).status(purpose);

                int text;
                AbsDialog dialog;
                switch (status) {
                    // Download finished: install the file if it's still there
                    case 8:
                        // A finished record whose file no longer exists falls back to the same
                        // dialog as the default case.
                        if (new File(projection.filepath()).exists()) {
                            if (App.install(projection.filepath())) {
                                text = R.string.m4399_download_toast_success;
                            } else {
                                text = R.string.m4399_download_toast_open_file;
                            }
                            ActivityExt.toast(text);
                        } else {
                            dialog = new BoxDownloadDialog(activity, projection, purpose, from);
                            dialog.show();
                        }
                        break;
                    // Download in progress
                    case 2:
                        text = R.string.m4399_download_toast_running;
                        ActivityExt.toast(text);
                        break;
                    default:
                        dialog = new BoxDownloadDialog(activity, projection, purpose, from);
                        dialog.show();
                        break;
                }
            }
        }.startDownload(projection.url());
    }

    @SuppressLint("StaticFieldLeak")
    private class UrlLocationTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                // A HEAD request with redirects turned off exposes the first Location header
                // instead of following it. With no Location the original url is kept, and any
                // exception yields an empty string.
                HttpURLConnection connection = Method.HEAD
                        .openConnection(Request.head().api(params[0]));
                connection.setInstanceFollowRedirects(false);
                String location = connection.getHeaderField("Location");
                if (TextUtils.isEmpty(location)) {
                    location = params[0];
                }
                params[0] = location;
                return location;
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }

        @Override
        protected void onPostExecute(String location) {
            if (!location.startsWith("http://") && !location.startsWith("https://")) {
                location = "https://" + location;
            }
            boxDownloadArgs.apkDownloadUrl = location;
        }
    }

    // Resolves the redirect target of the download url in background.
    public void init() {
        // parse must have stored a model before this runs, and it does nothing when no url is
        // configured.
        if (!TextUtils.isEmpty(boxDownloadArgs.apkDownloadUrl)) {
            // THREAD_POOL_EXECUTOR runs the task in parallel instead of queuing it behind other
            // serial AsyncTasks.
            new UrlLocationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    boxDownloadArgs.apkDownloadUrl);
        }
    }

    public void parse(JSONObject downloadJo) {
        // A null object leaves the previous model, or null, in place.
        if (downloadJo != null) {
            boxDownloadArgs = new BoxDownloadModel();
            boxDownloadArgs.parse(downloadJo);
        }
    }

    public void show(Activity activity, String prompt, boolean purpose, int fromResId) {
        // Without parsed settings nothing is shown at all, not even a toast.
        if (boxDownloadArgs == null) {
            return;
        }
        String from = new FromPathBuilder().append(Res.getString(fromResId)).build();
        UrlProjection proj = WebkitDownloader.getProjection(boxDownloadArgs.apkDownloadUrl);
        proj.pkgName("com.m4399.gamecenter");
        start(activity, proj, prompt, purpose, from);
    }

    public void show(Activity activity, String prompt, boolean purpose, String from) {
        if (boxDownloadArgs == null) {
            return;
        }
        UrlProjection proj = WebkitDownloader.getProjection(boxDownloadArgs.apkDownloadUrl);
        proj.pkgName("com.m4399.gamecenter");
        start(activity, proj, prompt, purpose, from);
    }

    /**
     * This needs a parsed model, because it reads the default download message before delegating
     * to the String overload.
     */
    public void show(Activity activity, boolean purpose, int fromResId) {
        String from = new FromPathBuilder().append(Res.getString(fromResId)).build();
        String prompt = boxDownloadArgs.boxDownMsg;
        show(activity, prompt, purpose, from);
    }
}
