/*
 * Runs seven manifest and asset checks against the host package and collects each failure as an
 * Issue in one shared Output. The package manager, package name, target SDK and debuggable flag
 * are captured in the constructor, together with a mock mask read from a file in the SDK main
 * directory. Each bit of that mask forces one checker to report its issue regardless of the real
 * state. After all checkers run, any issues are shown in a dialog (when the prompt is enabled),
 * sent as a report and logged.
 */
package cn.m4399.operate.initilize;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import cn.m4399.operate.R;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.report.OpeExpReport;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.persist.SdkFileIO;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks the host app's manifest and assets for the settings the SDK needs:
 * debuggable flag, FileProvider authority, resize mode, required activities,
 * services, permissions and assets. A binary mask read from "sdk_lint_flag"
 * can force single issues for testing.
 */
public class SdkLint {
    final PackageManager pkgMgr;
    final String pkgName;
    final boolean debuggable;
    final int targetSdkVersion;
    /**
     * Mask bits map to checkers: 1 debuggable, 2 file provider, 4 resize mode, 8 activities, 16
     * services, 32 permissions, 64 assets.
     */
    final int mask;
    final Output output;
    final ConfigModel.LintPrompt prompt;

    public SdkLint(Context context, boolean debuggable, ConfigModel.LintPrompt prompt) {
        this.pkgMgr = context.getPackageManager();
        this.pkgName = context.getPackageName();
        this.targetSdkVersion = context.getApplicationInfo().targetSdkVersion;
        this.debuggable = debuggable;
        this.mask = readMask();
        this.prompt = prompt;
        this.output = new Output();
    }

    private boolean hasFlag(int flag) {
        // True only when every bit of flag is set in the mask; with mask 5 (binary 101), flags 1
        // and 4 match and flag 2 does not.
        return (mask & flag) == flag;
    }

    private int readMask() {
        // The mock file lives in the SDK main directory; its absence simply yields an empty value.
        String flag = SdkFileIO.read(AlContext.options().mainDir() + "/sdk_lint_flag");
        try {
            if (!TextUtils.isEmpty(flag)) {
                AlLog.v("sdk lint mock flag red: %s", flag);
                // The text is trimmed and parsed as base 2, so "1000001" gives 65 and forces the
                // debuggable and assets issues.
                return Integer.parseInt(flag.trim(), 2);
            }
        } catch (Throwable e) {
            // Ignored
        }
        // A missing, empty or unparsable file gives 0, which forces nothing.
        return 0;
    }

    void check(Activity activity) {
        long start = System.currentTimeMillis();
        AlLog.v("Start of SdkLint: %s", this);

        // The order added here is the order issues appear in the dialog, the report and the log.
        List<Checker> checkers = new ArrayList<>();
        checkers.add(new CheckDebuggable());
        checkers.add(new CheckFileProvider());
        checkers.add(new CheckActivitySizeMode());
        checkers.add(new CheckActivityRequired());
        checkers.add(new CheckServiceRequired());
        checkers.add(new CheckPermissionsRequired());
        checkers.add(new CheckAssetsRequired());

        // Return values are ignored; each failing checker records its issue in output itself.
        for (Checker checker : checkers) {
            checker.check();
        }

        // Runs only after every checker, so it sees the complete issue list.
        handleIssue(activity);

        long end = System.currentTimeMillis();
        AlLog.v("End of SdkLint, consumed(ms): %s", end - start);
    }

    void handleIssue(Activity activity) {
        // With no issues nothing is shown, reported or logged.
        if (output.issueList.size() > 0) {
            if (prompt.enabled) {
                new SdkIssueDialog(activity, output.issueList, prompt).show();
            }

            // The report and the error log are sent even when the prompt is disabled and no dialog
            // is shown.
            new OpeExpReport().action("init.check")
                    .detail("issues", output.toExpMsg())
                    .report();
            AlLog.e("SDK Lint Result: %s", output.toConsoleMsg(prompt));
        }
    }

    @Override
    public String toString() {
        return "SdkLint{" +
                "pkgName='" + pkgName + '\'' +
                ", targetSdkVersion=" + targetSdkVersion +
                ", debuggable=" + debuggable +
                ", mask=" + mask +
                ", output=" + output +
                '}';
    }

    private class CheckDebuggable implements Checker {
        @Override
        public boolean check() {
            // Reported when the app was found debuggable by the caller, or when mask bit 1 forces
            // it.
            if (debuggable || hasFlag(1)) {
                return output.withIssue(new Issue("debuggable_flag",
                        R.string.m4399_ope_init_issue_debug_state_subject,
                        R.string.m4399_ope_init_issue_debug_state_desc));
            }

            return true;
        }
    }

    private class CheckFileProvider implements Checker {
        private static final String target = "cn.m4399.operate.OpeFileProvider";

        @Override
        public boolean check() {
            // The expected authority, which is passed with the provider class name as format
            // arguments into the issue description.
            String providerName = pkgName + ".operate.FileProvider";
            Issue issue = new Issue("file_provider",
                    R.string.m4399_ope_init_issue_file_provider_subject,
                    R.string.m4399_ope_init_issue_file_provider_desc, target, providerName);
            // Real checking applies only to target SDK 24 or above; SdkLintTools.checkFileProvider
            // fails only when the provider is declared with another authority.
            if (hasFlag(2) || (targetSdkVersion >= 24 && !SdkLintTools.checkFileProvider(pkgMgr, pkgName))) {
                return output.withIssue(issue);
            }

            return true;
        }
    }

    private class CheckActivitySizeMode implements Checker {
        @Override
        public boolean check() {
            Issue issue = new Issue("activity_size_mode",
                    R.string.m4399_ope_init_issue_activity_size_mode_subject,
                    R.string.m4399_ope_init_issue_activity_size_mode_desc);

            // The ternary binds looser than || and &&, so the condition is hasFlag(4) || (device
            // SDK at least N && the size-mode check fails). This uses the running device's SDK
            // level, not the target SDK.
            return hasFlag(4)
                    || Device.SDK_INT >= Build.VERSION_CODES.N
                    && !SdkLintTools.checkActivitySizeMode(pkgMgr, pkgName)
                    ? output.withIssue(issue)
                    : true;
        }
    }

    private class CheckActivityRequired implements Checker {
        private final String[] RequiredActivities = new String[]{
                "cn.m4399.operate.component.OperateActivity",
                "cn.m4399.operate.recharge.RechargeActivity",
                "com.alipay.sdk.app.H5PayActivity",
                "cn.com.chinatelecom.account.sdk.ui.AuthActivity",
                "cn.com.chinatelecom.account.sdk.ui.PrivacyWebviewActivity",
                "cn.m4399.operate.account.onekey.cu.CuLoginActivity",
                "cn.m4399.operate.account.onekey.cu.CuPrivacyContentActivity",
                "com.cmic.gen.sdk.view.GenLoginAuthActivity",
                // For Face Live Detection
                "com.tencent.cloud.huiyansdkface.facelight.ui.FaceVerifyActivity",
                "com.tencent.cloud.huiyansdkface.facelight.ui.FaceGuideActivity",
                "com.tencent.cloud.huiyansdkface.facelight.ui.FaceProtocalActivity"
        };

        @Override
        public boolean check() {
            Issue issue = new Issue("activities_required",
                    R.string.m4399_ope_init_issue_activity_required_subject,
                    R.string.m4399_ope_init_issue_activity_required_desc);

            // Forced by the mock mask
            if (hasFlag(8)) {
                // When forced, every required activity is listed as an extra line, not just
                // missing ones.
                return output.withIssue(issue.withExtra(RequiredActivities));
            }

            List<String> missed = SdkLintTools
                    .checkRequiredActivities(pkgMgr, pkgName, RequiredActivities);
            // An empty list counts as passing, including the empty list returned when package info
            // could not be read.
            return missed.size() == 0
                    ? true
                    : output.withIssue(issue.withExtra(missed));
        }
    }

    private class CheckServiceRequired implements Checker {
        private final String[] RequiredService = new String[]{
                "cn.m4399.operate.video.record.container.RecordService"
        };

        @Override
        public boolean check() {
            Issue issue = new Issue("services_required",
                    R.string.m4399_ope_init_issue_service_required_subject,
                    R.string.m4399_ope_init_issue_service_required_desc);

            // Forced by the mock mask
            if (hasFlag(16)) {
                // Forced by bit 16, listing the single required service.
                return output.withIssue(issue.withExtra(RequiredService));
            }

            List<String> missed = SdkLintTools
                    .checkRequiredServices(pkgMgr, pkgName, RequiredService);
            // Only services actually absent from a readable, non-empty service list are reported.
            return missed.size() == 0
                    ? true
                    : output.withIssue(issue.withExtra(missed));
        }
    }

    private class CheckPermissionsRequired implements Checker {
        private final String[] RequiredPermissions = new String[]{
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.CHANGE_NETWORK_STATE,
                Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.GET_TASKS
        };

        // Required when targeting Build.VERSION_CODES.O or above
        private static final String InstallPermission = "android.permission.REQUEST_INSTALL_PACKAGES";
        // Required when targeting below Build.VERSION_CODES.TIRAMISU
        private static final String ReadExternalStorage = "android.permission.READ_EXTERNAL_STORAGE";

        @Override
        public boolean check() {
            Issue issue = new Issue("permissions_required",
                    R.string.m4399_ope_init_issue_permission_required_subject,
                    R.string.m4399_ope_init_issue_permission_required_desc);

            if (hasFlag(32)) {
                // Forced by bit 32, listing only the base permissions, not the two conditional
                // ones.
                return output.withIssue(issue.withExtra(RequiredPermissions));
            }

            // missed permission
            List<String> missed = new ArrayList<>();
            // If the package info cannot be read or no permissions are requested, this list is
            // empty, so every required permission lands in missed.
            List<String> requestedPermission = SdkLintTools.getRequestedPermission(pkgMgr, pkgName);

            for (String permission : RequiredPermissions) {
                if (!requestedPermission.contains(permission)) {
                    missed.add(permission);
                }
            }

            // The install permission is demanded only when targeting O (API 26) or above.
            if (targetSdkVersion >= Build.VERSION_CODES.O
                    && !requestedPermission.contains(InstallPermission)) {
                missed.add(InstallPermission);
            }
            // The read-storage permission is demanded only when targeting below TIRAMISU (API 33).
            if (targetSdkVersion < Build.VERSION_CODES.TIRAMISU
                    && !requestedPermission.contains(ReadExternalStorage)) {
                missed.add(ReadExternalStorage);
            }

            return missed.size() == 0
                    ? true
                    : output.withIssue(issue.withExtra(missed));
        }
    }

    private class CheckAssetsRequired implements Checker {
        private final String[] RequiredAssets = new String[]{
                "m4399_ope_fab_hide_animation.gif",
                "models/face-tracker-v001/yt_model_config.ini"
        };

        @Override
        public boolean check() {
            Issue issue = new Issue("assets_required",
                    R.string.m4399_ope_init_issue_assets_required_subject,
                    R.string.m4399_ope_init_issue_assets_required_desc);

            // Forced by the mock mask
            if (hasFlag(64)) {
                return output.withIssue(issue.withExtra(RequiredAssets));
            }

            List<String> missed = SdkLintTools.checkRequiredAssets(RequiredAssets);
            // Assets missing from the app's asset folder become the issue's extra lines.
            return missed.size() == 0 ? true : output.withIssue(issue.withExtra(missed));
        }
    }

    /**
     * Implementations return true when passing; failing ones return output.withIssue, which is
     * always false.
     */
    private interface Checker {
        boolean check();
    }

    static class Output {
        /**
         * Shared by all checkers of one SdkLint and filled in checker order.
         */
        List<Issue> issueList = new ArrayList<>();

        String toConsoleMsg(ConfigModel.LintPrompt prompt) {
            // Built as the prompt title, then for each issue "\n" name ": " link, then "\n\t"
            // description, followed by its extra lines.
            StringBuilder message = new StringBuilder(prompt.title);
            for (int i = 0; i < issueList.size(); ++i) {
                Issue issue = issueList.get(i);
                message.append("\n")
                        .append(issue.name)
                        .append(": ").append(issue.refer(prompt.issuesUrl))
                        .append("\n\t").append(issue.desc);
                // Extra lines (missing names) appear only in the console text, not in the report
                // JSON.
                if (issue.extra.length() != 0) {
                    message.append(issue.extra);
                }
            }

            return message.toString();
        }

        String toExpMsg() {
            // [{issue1}, {issue2}]
            try {
                JSONArray array = new JSONArray();
                for (int i = 0; i < issueList.size(); i++) {
                    Issue issue = issueList.get(i);
                    JSONObject object = new JSONObject();
                    // Each report entry holds only anchor, name and description.
                    object.put("anchor", issue.anchor);
                    object.put("name", issue.name);
                    object.put("desc", issue.desc);

                    array.put(i, object);
                }

                return array.toString();
            } catch (Exception ignore) {
                // Any JSON failure yields "{}" instead of an array.
                return "{}";
            }
        }

        boolean withIssue(Issue issue) {
            issueList.add(issue);
            // Always false, so a checker can return this call directly as its failing result.
            return false;
        }
    }

    static class Issue {
        String name;
        String desc;
        String anchor;
        /**
         * Collects lines added by withExtra, each prefixed with "\n\t"; repeated calls append
         * rather than replace.
         */
        private final StringBuilder extra = new StringBuilder();

        String refer(String issuesUrl) {
            return issuesUrl + "#" + anchor;
        }

        /**
         * subject and description are string resource ids resolved right away; format arguments
         * are applied only to the description.
         */
        Issue(String anchor, int subject, int description, Object... format) {
            this.anchor = anchor;
            this.name = resolveMessage(subject);
            this.desc = resolveMessage(description, format);
        }

        private String resolveMessage(int message, Object... format) {
            return Res.getString(message, format);
        }

        /**
         * Both overloads append every value and return this for chaining, e.g. "A", "B" becomes
         * "\n\tA\n\tB".
         */
        Issue withExtra(Iterable<? extends CharSequence> value) {
            for (CharSequence s : value) {
                extra.append("\n\t").append(s);
            }
            return this;
        }

        Issue withExtra(String[] value) {
            for (String s : value) {
                extra.append("\n\t").append(s);
            }
            return this;
        }
    }
}
