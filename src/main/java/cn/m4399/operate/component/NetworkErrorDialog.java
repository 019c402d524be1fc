/*
 * A non-cancelable network error dialog with two actions. One action opens the system Wi-Fi
 * settings. The other opens a help guide in a browser, picking a separate page when
 * Device.isMiui() is true and tagging the URL with from=sdk and the app label. Failures in either
 * action are logged, not thrown.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import cn.m4399.operate.R;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

public class NetworkErrorDialog extends ActionDialog {

    /**
     * The default guide page.
     */
    private static final String URL_GUIDE_COMMON =
            "https://www.vendor.example/help/guide_common.html";
    /**
     * Used instead of the default page when Device.isMiui() returns true.
     */
    private static final String URL_GUIDE_MIUI =
            "https://www.vendor.example/help/guide_miui.html";

    public NetworkErrorDialog(Activity activity, AbsDialog.Builder builder) {
        super(activity,
                builder.width(R.dimen.m4399_ope_dialog_width_304)
                        .layout(R.layout.m4399_ope_network_error_dialog)
                        .cancelable(false)
                        .title(R.string.m4399_ope_network_error_dialog_title));
    }

    @Override
    protected void onViewCreated() {
        setAction(R.id.m4399_id_btn_check_network, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getContext();

                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                // Resolving first avoids ActivityNotFoundException when no activity handles Wi-Fi
                // settings; in that case the tap only logs.
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                } else {
                    AlLog.e("can not open wifi settings");
                }
            }
        });

        setAction(R.id.m4399_id_btn_enable_permission, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = URL_GUIDE_COMMON;
                if (Device.isMiui()) {
                    url = URL_GUIDE_MIUI;
                }
                // appendQueryParameter encodes its values, so a label "My Game" becomes
                // name=My%20Game after from=sdk.
                Uri uri = Uri.parse(url).buildUpon()

                        .appendQueryParameter("from", "sdk")
                        .appendQueryParameter("name", App.applicationLabel())
                        .build();
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // No resolve check here; a missing browser is handled by catching
                // ActivityNotFoundException.
                try {
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    AlLog.e("can not open webpage");
                }
            }
        });
    }
}
