/*
 * Keeps the current UserModel and tells Observable subscribers when it is replaced. init loads the
 * serialized model, falls back to the older "device" preference when no state is stored, and then
 * validates through ApiAccount. Only refresh(UserModel) and reset notify observers;
 * refreshUnNotify, syncCloudUser and validateUserForce replace the model silently. Requests post
 * to the login endpoint with the device body and the state taken from OperateProvider's user().
 * model is null until init has run, so validateUserForce depends on init being called first.
 */
package cn.m4399.operate.provider;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.account.ApiAccount;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.persist.SdkPreference;
import cn.m4399.operate.support.persist.SdkSerialize;

import java.util.Map;
import java.util.Observable;

/**
 * The user profile provider.
 * <p>
 * It reads the user profile from persist and validates it with the remote server.
 */
class UserProvider extends Observable {
    private static final String API_LOGIN_URL = "https://m.4399api.com/openapiv2/oauth.html";
    /**
     * Usually replaced with a new instance rather than changed in place.
     */
    UserModel model;
    /**
     * Milliseconds since the epoch; set only by refresh(UserModel).
     */
    long lastLoginTime;

    /**
     * Numeric fields go through Integer.parseInt, so a non-numeric stored value throws. init
     * catches that, and the fields assigned before the failure keep their new values.
     */
    private void feedUsePref() {
        SdkPreference preference = SdkPreference.instance("device");

        model.state = preference.getString("state", "");
        model.code = preference.getString("code", "");
        model.name = preference.getString("USER_NAME", "");
        model.nick = preference.getString("NICK", "");
        model.uid = preference.getString("UID", "");
        model.phone = preference.getString("bindedphone", "");
        model.server = preference.getString("SERVER_SERIAL", "");
        model.avatar = "";
        model.accessToken = preference.getString("access_token", "");
        model.accountType = preference.getString("account_type", "");
        model.greeting = "";
        model.idChecked = Boolean.parseBoolean(preference.getString("id_checked", "false"));
        model.idCheckedReal = Boolean.parseBoolean(preference.getString("id_checked_real", "false"));
        model.idCardState = Integer.parseInt(preference.getString("idcard_state", "0"));
        model.phoneBound = Integer.parseInt(preference.getString("phone_bound", "-1"));
        model.idCardEditable = Boolean.parseBoolean(preference.getString("idcard_editable", "false"));
    }

    private void request(AlListener<UserModel> listener) {
        OperateProvider provider = OperateProvider.get();

        Request.post()
                .api(API_LOGIN_URL)
                .body(provider.devBody().chain("state", provider.user().state))
                .execute(UserModel.class, listener);
    }

    /**
     * The deserialized model is used as-is; an empty state is what triggers the preference
     * fallback.
     */
    void init(Activity context, AlListener<UserModel> listener) {
        model = SdkSerialize.deserialize(UserModel.class);

        // Load from the device preference.
        if (TextUtils.isEmpty(model.state)) {
            try {
                feedUsePref();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Validation runs whichever source supplied the model, and the listener gets ApiAccount's
        // result.
        ApiAccount.doValidate(context, model, 1, listener);
    }

    void refresh(UserModel user) {
        model = user;
        // Saved before notifying, so observers that read storage see the new profile.
        SdkSerialize.serialize(user);

        // Observable's notifyObservers does nothing unless setChanged has been called first.
        setChanged();
        notifyObservers(user);

        lastLoginTime = System.currentTimeMillis();
    }

    /**
     * Exchanges a refresh token for account info about uid. "source" is the stored login type, or
     * "4399" when none is stored. The result goes only to the listener; model is not touched.
     */
    void refresh(
            final String refreshToken,
            final String uid,
            final String bodyCloudExt,
            final AlListener<OauthModel> listener
    ) {
        Map body = OperateProvider.get().devBodyUseUid(uid);
        body.put("refresh_token", refreshToken);
        body.put("source", SdkPreference.get(UserModel.KEY_LOGIN_TYPE, "4399"));
        body.put("cloud_ext", bodyCloudExt);

        Request.post()
                .api("https://m.4399api.com/openapiv2/oauth-getinfobyrefresh.html")
                .body(body)
                .execute(OauthModel.class, listener);
    }

    /**
     * Same as refresh(UserModel) but without notifying observers or updating lastLoginTime.
     */
    void refreshUnNotify(UserModel userModel) {
        model = userModel;
        SdkSerialize.serialize(userModel);
    }

    /**
     * clear saves the blanked old model before a fresh empty instance replaces it, and observers
     * receive that empty instance.
     */
    void reset() {
        if (model != null) {
            model.clear();
        }
        model = new UserModel();

        setChanged();
        notifyObservers(model);
    }

    /**
     * Makes the given account the current one. If it differs from the cached valid user,
     * the user is retrieved from remote.
     */
    public void syncCloudUser(
            final String state,
            final String uid,
            final AlListener<UserModel> listener
    ) {
        // A matching valid cached user short-circuits: with the same state and uid the listener
        // gets OK without any network call.
        if (model != null && model.isValid()
                && TextUtils.equals(state, model.state)
                && TextUtils.equals(uid, model.uid)) {
            listener.onFinished(new AlResult<>(AlResult.OK, model));
            return;
        }

        // A placeholder carrying the requested uid and state stays as model if the request fails.
        model = new UserModel();
        model.uid = uid;
        model.state = state;

        request(new AlListener<UserModel>() {
            @Override
            public void onFinished(AlResult<UserModel> r) {
                if (r.success()) {
                    // Stored in memory only; it is not serialized and observers are not notified.
                    model = r.data();
                }
                listener.onFinished(r);
            }
        });
    }

    public void validateUserForce(final AlListener<UserModel> listener) {
        // An invalid model yields BAD with no request.
        if (!model.isValid()) {
            listener.onFinished(new AlResult<UserModel>(AlResult.BAD));
            return;
        }
        final OperateProvider provider = OperateProvider.get();
        Request.post()
                .api(API_LOGIN_URL)
                .body(OperateProvider.get().devBody()
                        .chain("refresh", "1")
                        .chain("state", provider.user().state))
                .execute(UserModel.class, new AlListener<UserModel>() {
                    @Override
                    public void onFinished(AlResult<UserModel> r) {
                        if (r.success()) {
                            // Try update user model.
                            UserProvider.this.model = r.data();
                            // Saved so that the next init's deserialize picks it up; observers are
                            // not notified.
                            SdkSerialize.serialize(UserProvider.this.model);
                        }
                        listener.onFinished(r);
                    }
                });
    }
}
