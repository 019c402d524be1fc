/*
 * Builds the JSON requests for the three cloud save endpoints, sends them as secured POST bodies
 * and turns the replies back into Archive objects. Each public call puts the game key, signing
 * certificate hash, app version, uid and state into a JSON object, wraps it with
 * ServiceContext.newSecurityBody and executes it against CloudArchiveResponse. A failed result is
 * converted to an exception by failureException. For a successful get or list reply, parseResponse
 * checks the signature on the data field and decrypts it, and the matching parse method then reads
 * it. The constructor hands the public key to the shared ServiceContext, whose singleton also
 * wraps request bodies and supplies the crypto used for verification.
 */
package cn.m4399.operate.service.archive;

import cn.m4399.operate.Archive;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.service.CryptoProvider;
import cn.m4399.operate.service.ServiceContext;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Request;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CloudArchiveNetwork {

    private static final String URL_PREFIX = "https://archive.cloudsave.example/archive/api/";
    private static final String URL_GET = URL_PREFIX + "get";
    private static final String URL_LIST = URL_PREFIX + "list";
    private static final String URL_SAVE = URL_PREFIX + "save";

    /**
     * Runs from CloudArchiveService.init, after the key has been checked to be non-empty.
     */
    CloudArchiveNetwork(String publicKey) {
        ServiceContext.singleton.initIfNeed(publicKey);
    }

    /**
     * Sends index, title and data along with the identity fields; the reply's data is never read,
     * so success only means the request result was successful.
     */
    public void save(CloudArchiveUserInfo userInfo, Archive archive) throws GeneralSecurityException, JSONException, CloudArchiveResponseFailedException, IOException {

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("gamekey", OperateCenter.getInstance().getConfig().getGameKey());
        jsonObject.put("cert_hash", App.signCertSha256());
        jsonObject.put("version", App.versionName());
        jsonObject.put("uid", userInfo.uid);
        jsonObject.put("state", userInfo.state);
        jsonObject.put("index", archive.index);
        jsonObject.put("title", archive.title);
        jsonObject.put("data", archive.data);

        String json = jsonObject.toString();

        AlResult<CloudArchiveResponse> result = Request.post()
                .api(URL_SAVE)
                .body(ServiceContext.singleton.newSecurityBody(json))
                .execute(CloudArchiveResponse.class);

        // failureException always throws, so a failed save never returns normally.
        if (!result.success()) {
            failureException(result);
        }
    }

    public List<Archive> list(CloudArchiveUserInfo userInfo) throws GeneralSecurityException, JSONException, CloudArchiveResponseFailedException, IOException {

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("gamekey", OperateCenter.getInstance().getConfig().getGameKey());
        jsonObject.put("cert_hash", App.signCertSha256());
        jsonObject.put("version", App.versionName());
        jsonObject.put("uid", userInfo.uid);
        jsonObject.put("state", userInfo.state);
        String json = jsonObject.toString();

        AlResult<CloudArchiveResponse> result = Request.post()
                .api(URL_LIST)
                .body(ServiceContext.singleton.newSecurityBody(json))
                .execute(CloudArchiveResponse.class);

        // failureException always throws, so result.data() below is reached only when the request
        // succeeded.
        if (!result.success()) {
            failureException(result);
        }

        // Verifies and decrypts the reply before reading it; a bad signature throws
        // SignatureException instead of returning a list.
        JSONObject jsonResp = parseResponse(result.data());

        return parseListResponseData(jsonResp);
    }

    public Archive get(CloudArchiveUserInfo userInfo, int index) throws GeneralSecurityException, JSONException, CloudArchiveResponseFailedException, IOException {

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("gamekey", OperateCenter.getInstance().getConfig().getGameKey());
        jsonObject.put("cert_hash", App.signCertSha256());
        jsonObject.put("version", App.versionName());
        jsonObject.put("uid", userInfo.uid);
        jsonObject.put("state", userInfo.state);
        // Only get puts a standalone index in the request; save takes its index from the Archive.
        jsonObject.put("index", index);
        String json = jsonObject.toString();

        AlResult<CloudArchiveResponse> result = Request.post()
                .api(URL_GET)
                .body(ServiceContext.singleton.newSecurityBody(json))
                .execute(CloudArchiveResponse.class);

        if (!result.success()) {
            failureException(result);
        }

        JSONObject jsonResp = parseResponse(result.data());

        return parseGetResponseData(jsonResp);
    }

    /**
     * Separates transport problems from server rejections: a network error becomes an IOException
     * with a localized message, and any other failure carries the result's code and message in
     * CloudArchiveResponseFailedException, which ApiCloudArchive maps to 3.
     */
    private void failureException(AlResult<CloudArchiveResponse> alResult) throws IOException, CloudArchiveResponseFailedException {
        if (alResult.isNetworkError()) {
            throw new IOException(Res.getString(R.string.m4399_cloud_archive_network_error));
        } else {
            throw new CloudArchiveResponseFailedException(alResult.code(), alResult.message());
        }
    }

    private JSONObject parseResponse(CloudArchiveResponse cloudArchiveResponse) throws GeneralSecurityException, JSONException {
        String data = cloudArchiveResponse.data;
        String sign = cloudArchiveResponse.sign;

        CryptoProvider cryptoProvider = ServiceContext.singleton.crypto();
        // The signature is checked over the still-encoded data before decryption, so data that
        // fails the check is never decrypted or parsed.
        boolean isVerify = cryptoProvider.verifyB64Sign(data, sign);
        if (isVerify) {
            // decryptB64 yields JSON text; if the result is not valid JSON, the constructor below
            // throws JSONException.
            String decryptData = cryptoProvider.decryptB64(data);
            JSONObject dataJsonObj = new JSONObject(decryptData);
            return dataJsonObj;
        } else {
            throw new SignatureException(Res.getString(R.string.m4399_cloud_archive_signature_error));
        }
    }

    /**
     * Expects an array named list in the decrypted object. An empty array gives an empty list, and
     * any item missing index, title or updateTime makes getInt or getString throw JSONException
     * for the whole call.
     */
    public List<Archive> parseListResponseData(JSONObject dataJsonObj) throws JSONException {
        List<Archive> archiveList = new ArrayList<>();
        JSONArray listJsonArray = dataJsonObj.getJSONArray("list");
        int arrayLength = listJsonArray.length();
        for (int i = 0; i < arrayLength; i++) {
            JSONObject itemJsonObj = listJsonArray.getJSONObject(i);
            int index = itemJsonObj.getInt("index");
            String title = itemJsonObj.getString("title");
            int updateTime = itemJsonObj.getInt("updateTime");

            // List 没有 data 字段
            Archive archive = new Archive(index, title, updateTime, null);

            archiveList.add(archive);
        }
        return archiveList;
    }

    /**
     * Reads the same fields as a list item plus data; all four are required, so a missing one
     * throws JSONException instead of returning a partial Archive.
     */
    public Archive parseGetResponseData(JSONObject dataJsonObj) throws JSONException {
        int index = dataJsonObj.getInt("index");
        String title = dataJsonObj.getString("title");
        int updateTime = dataJsonObj.getInt("updateTime");
        String data = dataJsonObj.getString("data");
        return new Archive(index, title, updateTime, data);
    }
}
