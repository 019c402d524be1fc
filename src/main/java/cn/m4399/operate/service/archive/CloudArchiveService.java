/*
 * Guards every cloud save call with state and argument checks before delegating to
 * CloudArchiveNetwork. init validates the public key and creates the network object once. get,
 * list and save each report an event, then require init and a non-empty uid and state; save also
 * requires a non-empty title and data. Failures are thrown, not returned, so the caller decides
 * how to report them.
 */
package cn.m4399.operate.service.archive;

import android.text.TextUtils;

import cn.m4399.operate.Archive;
import cn.m4399.operate.R;
import cn.m4399.operate.report.EventReport;
import cn.m4399.operate.support.Res;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class CloudArchiveService {

    /**
     * Set only at the end of a successful init, so a failed key check leaves the service
     * uninitialised and init can be retried.
     */
    private boolean mInited;
    private CloudArchiveNetwork mCloudArchiveNetwork;

    public void init(String publicKey) throws IllegalStateException, IllegalArgumentException, GeneralSecurityException {
        // Synchronized so that two concurrent init calls cannot both pass the mInited check and
        // create two network objects.
        synchronized (this) {
            if (mInited) {
                throw new IllegalStateException(Res.getString(R.string.m4399_cloud_archive_already_init));
            }
            // 参数检查
            assertPublicKey(publicKey);
            // 创建网络处理类
            mCloudArchiveNetwork = new CloudArchiveNetwork(publicKey);
            mInited = true;
        }
    }

    public boolean isInited() {
        return mInited;
    }

    public Archive get(CloudArchiveUserInfo cloudArchiveUserInfo, int index) throws IllegalStateException, GeneralSecurityException, CloudArchiveResponseFailedException, JSONException, IOException {
        // The event is reported before the checks, so calls that then fail on init or login are
        // still reported.
        EventReport.reportOnce(60, eventReportExtend(cloudArchiveUserInfo));
        assertIsInited();
        assertIsLogin(cloudArchiveUserInfo);
        return mCloudArchiveNetwork.get(cloudArchiveUserInfo, index);
    }

    public List<Archive> list(CloudArchiveUserInfo cloudArchiveUserInfo) throws IllegalStateException, GeneralSecurityException, CloudArchiveResponseFailedException, JSONException, IOException {
        EventReport.reportOnce(58, eventReportExtend(cloudArchiveUserInfo));
        assertIsInited();
        assertIsLogin(cloudArchiveUserInfo);
        return mCloudArchiveNetwork.list(cloudArchiveUserInfo);
    }

    public void save(CloudArchiveUserInfo cloudArchiveUserInfo, Archive archive) throws IllegalStateException, IllegalArgumentException, GeneralSecurityException, CloudArchiveResponseFailedException, JSONException, IOException {
        EventReport.reportOnce(59, eventReportExtend(cloudArchiveUserInfo));
        assertIsInited();
        assertIsLogin(cloudArchiveUserInfo);
        // Argument checks come after the init and login checks, so an uninitialised service
        // reports that problem first, even for a null archive.
        assertSaveArg(archive);
        mCloudArchiveNetwork.save(cloudArchiveUserInfo, archive);
    }

    private void assertIsInited() throws IllegalStateException {
        if (!isInited()) {
            throw new IllegalStateException(Res.getString(R.string.m4399_cloud_archive_not_inited));
        }
    }

    /**
     * Both uid and state must be non-empty; level is not checked and is used only in the event
     * report.
     */
    private void assertIsLogin(CloudArchiveUserInfo cloudArchiveUserInfo) throws IllegalStateException {
        if (TextUtils.isEmpty(cloudArchiveUserInfo.uid) || TextUtils.isEmpty(cloudArchiveUserInfo.state)) {
            throw new IllegalStateException(Res.getString(R.string.m4399_cloud_archive_not_logged_in));
        }
    }

    private void assertPublicKey(String publicKey) throws IllegalArgumentException {
        if (TextUtils.isEmpty(publicKey)) {
            throw new IllegalArgumentException(Res.getString(R.string.m4399_cloud_archive_public_key_cannot_be_empty));
        }
    }

    /**
     * index is not validated; only presence, title and data are checked.
     */
    private void assertSaveArg(Archive archive) throws IllegalArgumentException {
        if (archive == null) {
            throw new IllegalArgumentException(Res.getString(R.string.m4399_cloud_archive_archive_cannot_be_null));
        }
        if (TextUtils.isEmpty(archive.title)) {
            throw new IllegalArgumentException(Res.getString(R.string.m4399_cloud_archive_archive_title_cannot_be_empty));
        }
        if (TextUtils.isEmpty(archive.data)) {
            throw new IllegalArgumentException(Res.getString(R.string.m4399_cloud_archive_archive_data_cannot_be_empty));
        }
    }

    /**
     * Builds the event extra as {"cloud_archive_user_info":{"uid":...,"level":...}}; org.json's
     * put removes a key whose value is null, so a null uid or level is simply left out of the
     * output.
     */
    private String eventReportExtend(CloudArchiveUserInfo cloudArchiveUserInfo) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(
                    "cloud_archive_user_info", new JSONObject()
                            .put("uid", cloudArchiveUserInfo.uid)
                            .put("level", cloudArchiveUserInfo.level)
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

}
