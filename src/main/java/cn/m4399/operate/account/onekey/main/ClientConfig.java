/*
 * Holds the one-key login client configuration fetched from the server. parse decrypts the config
 * field, and parseConfig then fills per-carrier credentials, builds passport URLs, keeps a
 * filtered and ordered provider list per type, and collects newer-check channel names. At login
 * time getServiceType maps a network code to a type, records it in major and picks the channel at
 * the current index. nextP3rd, hasNextP3rd and recycle walk that index through the list, so
 * getServiceType must run before hasNextP3rd reads major.
 */
package cn.m4399.operate.account.onekey.main;

import android.util.Base64;

import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientConfig implements ResponseModel, Serializable {

    private static final String CHARSETS = "utf-8";
    private static final int BASE64_MODE = Base64.NO_WRAP;

    /**
     * CBC mode needs the IV, and decrypt pairs it with SECRET_CONFIG_DECRYPT, so both must match
     * what the payload was encrypted with.
     */
    private static final String ALGORITHM_DES = "DES/CBC/PKCS5Padding";
    private static final String SECRET_CONFIG_DECRYPT = "";
    private static final byte[] IV = new byte[]{};

    private static final long serialVersionUID = 5248967882356067238L;

    /**
     * Two-level lookup: the outer key is one of the keys of MNC.MajorTypes, the inner key is a
     * provider name from the provider lists, and the value is the channel name that getServiceType
     * returns and newerCheckConfig stores.
     */
    private static final ChainedMap<String, MinorTypes> MinorTypes
            = new ChainedMap<String, MinorTypes>()
            .chain("mobile", new MinorTypes()
                    .chain("", "CmMobile")
                    .chain("unicom", "CuMobile")
                    .chain("tianyi", "CtMobile"))
            .chain("unicom", new MinorTypes()
                    .chain("", "CmUnicom")
                    .chain("unicom", "CuUnicom")
                    .chain("tianyi", "CtUnicom"))
            .chain("telecom", new MinorTypes()
                    .chain("", "CmTelecom")
                    .chain("unicom", "CuTelecom")
                    .chain("tianyi", "CtTelecom"));

    private String ctKey;
    private String ctSecret;
    private String ctApi;
    private String cuKey;
    private String cuPublicKey;
    private String cuApi;
    private String cmId;
    private String cmKey;
    private String cmApi;

    /**
     * Maps a type name to its filtered provider array; it stays null until parseConfig runs, and
     * valid() uses that null as the not-loaded marker.
     */
    private JSONObject providers;
    /**
     * Type chosen by the last getServiceType call; hasNextP3rd reads it, so it is null until that
     * call.
     */
    String major;
    /**
     * Position in the current type's provider list; nextP3rd moves to the next fallback and
     * recycle rewinds to the first.
     */
    private int index;
    /**
     * Channel names for which getServiceType returns an empty string when the phone number is new.
     */
    final Set<String> newerCheckConfig = new HashSet<>();

    public String ctKey() {
        return ctKey;
    }

    public String ctSecret() {
        return ctSecret;
    }

    public String ctApi() {
        return ctApi;
    }

    public String cuKey() {
        return cuKey;
    }

    public String cuPublicKey() {
        return cuPublicKey;
    }

    /**
     * Static and rebuilt on each call from the current domain, so it does not read the cuApi field
     * set in parseConfig.
     */
    public static String cuApi() {
        return Api.passport("passport-unicom.html");
    }

    public String cmId() {
        return cmId;
    }

    public String cmKey() {
        return cmKey;
    }

    public String cmApi() {
        return cmApi;
    }

    /**
     * A missing section leaves the matching credentials unchanged, while an absent key inside a
     * present section yields an empty string from optString.
     */
    void parseConfig(JSONObject jsonConfig) {
        JSONObject app = jsonConfig.optJSONObject("app");
        if (app != null) {
            JSONObject tianyi = app.optJSONObject("tianyi");
            if (tianyi != null) {
                ctKey = tianyi.optString("appId");
                ctSecret = tianyi.optString("secret");
            }
            JSONObject unicom = app.optJSONObject("unicom");
            if (unicom != null) {
                cuKey = unicom.optString("secret");
                cuPublicKey = unicom.optString("key");
            }
            JSONObject mobile = app.optJSONObject("");
            if (mobile != null) {
                cmId = mobile.optString("appId");
                cmKey = mobile.optString("secret");
            }
        }

        // The passport URLs are built even when the app section is missing, using whatever domain
        // PublicSetting holds at this moment.
        ctApi = Api.passport("passport-tianyi.html");
        cuApi = Api.passport("passport-unicom.html");
        cmApi = Api.passport("passport-cmcc.html");

        // Created before the provider section is read, so even a config without one counts as
        // valid, just with no providers.
        providers = new JSONObject();
        JSONObject suppliers = jsonConfig.optJSONObject("provider");
        if (suppliers != null) {
            try {
                for (Iterator<String> it = suppliers.keys(); it.hasNext(); ) {
                    String type = it.next();
                    JSONArray orderedProviders = suppliers.optJSONArray(type);
                    if (orderedProviders != null) {
                        JSONArray validProviders = new JSONArray();
                        for (int i = 0; i < orderedProviders.length(); i++) {
                            String p = orderedProviders.getString(i);
                            // Only the three accepted provider names are kept, in the server's
                            // order; that order is the fallback order that index walks.
                            if (p.equals("") || p.equals("tianyi") || p.equals("unicom")) {
                                validProviders.put(p);
                            }
                        }
                        providers.put(type, validProviders);
                    }
                }
            } catch (Exception e) {
                // An exception stops processing of the remaining types, but arrays already put
                // stay in providers.
                e.printStackTrace();
            }
        }

        // Each entry is split on a dash into two parts. The second part is matched against the
        // values of MNC.MajorTypes, the matching key picks the outer table, and the first part
        // picks the channel. An entry like a-b-c splits into three parts and is skipped.
        JSONArray newerCheck = jsonConfig.optJSONArray("newerCheck");
        if (newerCheck != null) {
            for (int i = 0; i < newerCheck.length(); i++) {
                String[] split = newerCheck.optString(i).split("-");
                if (split.length != 2) {
                    continue;
                }
                String mnc = split[0];
                String type = split[1];
                for (Map.Entry<String, String> entry : MNC.MajorTypes.entrySet()) {
                    if (entry.getValue().equals(type)) {
                        MinorTypes minorTypes = MinorTypes.get(entry.getKey());
                        if (minorTypes == null) {
                            continue;
                        }
                        String minorType = minorTypes.get(mnc);
                        if (minorType != null) {
                            newerCheckConfig.add(minorType);
                        }
                        // Stops at the first type match even when the first part named no channel;
                        // the continue above only skips keys that have no table.
                        break;
                    }
                }
            }
        }
    }

    public boolean enableNewerCheck(String minorTypes) {
        return newerCheckConfig.contains(minorTypes);
    }

    /**
     * Returns an empty string when the code is unknown, when there is no table or provider list
     * for it, or when the chosen channel is flagged and newPhone is true. Example: with list [p0,
     * p1] and index 1, p1 is looked up in the code's table and that channel is returned.
     */
    public String getServiceType(boolean newPhone, String mnc) {
        if (providers == null) {
            return "";
        }

        String type = MNC.MajorTypes.get(mnc);
        if (type == null || providers == null) {
            return "";
        }
        this.major = type;

        MinorTypes currentChannels = MinorTypes.get(mnc);
        JSONArray jArray = providers.optJSONArray(type);

        AlLog.v("newPhoneNo: %s, mnc: %s, major: %s, minorTypes: %s, newerCheckConfig: %s",
                newPhone, mnc, major, currentChannels, newerCheckConfig);

        if (currentChannels == null || jArray == null || jArray.length() <= 0) return "";

        // An index past the end of the list yields the default instead of throwing.
        String minor = jArray.optString(index, "");
        AlLog.v("=========== index:%s minor: %s, jArray: %s",index, minor, jArray);
        String channel = currentChannels.opt(minor, "");
        if (newPhone && newerCheckConfig.contains(channel)) {
            return "";
        }
        return channel;
    }

    public void recycle() {
        index = 0;
    }

    public void nextP3rd() {
        index++;
    }

    /**
     * True while a later entry exists: for a list of three, index 0 and 1 give true and index 2
     * gives false.
     */
    public boolean hasNextP3rd() {
        if (providers != null) {
            JSONArray jArray = providers.optJSONArray(major);
            return jArray != null && jArray.length() - 1 > index;
        }

        return false;
    }

    @Override
    public boolean isSuccess(int code, JSONObject result) {
        // Accepts a response only when its code equals SEV_SUCCESS and result is non-empty; the
        // code argument is ignored.
        return new JSONLint().same(Api.SEV_SUCCESS, "code").notEmpty("result").on(result);
    }

    @Override
    public void parse(JSONObject data) {
        try {
            // A decryption failure yields an empty JSON object, which still parses into a valid
            // config with no providers; only a JSON parse error leaves providers null.
            String decrypted = decrypt(data.optString("config"));
            AlLog.v("", decrypted);
            parseConfig(new JSONObject(decrypted));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return "ClientConfig{" +
                "ctKey='" + ctKey + '\'' +
                ", ctSecret='" + ctSecret + '\'' +
                ", ctApi='" + ctApi + '\'' +
                ", cuKey='" + cuKey + '\'' +
                ", cuPublicKey='" + cuPublicKey + '\'' +
                ", cuApi='" + cuApi +
                "" + cmId + '\'' +
                ", cmKey='" + cmKey + '\'' +
                ", cmApi='" + cmApi + '\'' +
                ", providers=" + providers +
                ", major='" + major + '\'' +
                ", index=" + index +
                '}';
    }

    boolean valid() {
        return providers != null;
    }

    /**
     * Strips every backslash first, then Base64-decodes and decrypts with DES in CBC mode. Any
     * failure is printed, and the method returns the text of an empty JSON object.
     */
    private static String decrypt(String content) {
        String decrypted = "{}";
        try {
            String real = content.replaceAll("\\\\", "");

            DESKeySpec keySpec = new DESKeySpec(SECRET_CONFIG_DECRYPT.getBytes(CHARSETS));
            SecretKey secreteKey = SecretKeyFactory.getInstance("DES").generateSecret(keySpec);
            Cipher cipher = Cipher.getInstance(ALGORITHM_DES);
            cipher.init(Cipher.DECRYPT_MODE, secreteKey, new IvParameterSpec(IV));

            decrypted = new String(cipher.doFinal(
                    Base64.decode(real.getBytes(CHARSETS), BASE64_MODE)), CHARSETS);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return decrypted;
    }

    /**
     * Overrides chain only to narrow its return type, so the chained calls in the static table
     * keep building a MinorTypes.
     */
    private static final class MinorTypes extends ChainedMap<String, String> {

        @Override
        public MinorTypes chain(String key, String value) {
            super.chain(key, value);
            return this;
        }
    }
}
