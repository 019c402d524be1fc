/*
 * Fetches face-verification status content from the server and turns it into an FVStatusEntity for
 * the caller. obtain posts the developer body plus the user state, key and type. In the callback
 * it first builds a default entity from the Key constant matching the key string. It then either
 * overlays the server JSON and passes the entity to the listener, or shows a warning whose only
 * button force-quits the game. The Key enum supplies the numeric status codes and default titles
 * that FVStatusEntity and FVBaseDialog compare against.
 */
package cn.m4399.operate.fv;

import android.content.DialogInterface;

import cn.m4399.operate.R;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.Map;

public class FVStatusProvider {
    private static final String FACE_DETECT_INDEX = "https://m.sdkapi.example/openapiv2/faceDetect-index.html";

    /**
     * key must be exactly one of the Key constant names, since Key.valueOf throws otherwise inside
     * the callback. The listener is called only on success. The passed dialog, if any, is
     * dismissed after either outcome.
     */
    public static void obtain(final DialogInterface dialog, final String key, String type, final AlListener<FVStatusEntity> listener) {
        Map<String, String> params = OperateProvider.get().devBody();
        params.put("state", OperateProvider.get().user().state);
        params.put("key", key);
        params.put("type", type);
        Request.post().api(FACE_DETECT_INDEX)
                .body(params)
                .execute(JSONModel.class, new AlListener<JSONModel>() {
                    @Override
                    public void onFinished(AlResult<JSONModel> response) {
                        // The default entity is built before the response is checked, so parse
                        // only overlays the preset status, title and negative button.
                        FVStatusEntity entity = new FVStatusEntity(FVStatusProvider.Key.valueOf(key).type(),
                                FVStatusProvider.Key.valueOf(key).title());
                        if (response.success()) {
                            entity.parse(response.data().json());
                            listener.onFinished(new AlResult<>(AlResult.OK, entity));
                        } else {
                            new ConfirmDialog(
                                    OperateProvider.get().gameActivity(),
                                    new AbsDialog.Builder()
                                            .title(R.string.m4399_ope_warning)
                                            .positiveButton(R.string.m4399_ope_quit_game, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    App.forceQuit(OperateProvider.get().gameActivity());
                                                }
                                            })
                                    , R.string.m4399_ope_anti_error).show();
                        }
                        // Dismissal happens after the listener runs or the warning is shown, so
                        // the new UI is created before the old dialog closes.
                        if (null != dialog) {
                            dialog.dismiss();
                        }
                    }
                });
    }

    /**
     * The type() values 0 to 3 are the status codes stored in FVStatusEntity.status, and title()
     * gives each constant's default dialog title.
     */
    public enum Key {
        maintain("maintain") {
            @Override
            public int type() {
                return 0;
            }

            @Override
            public String title() {
                return Res.getString(R.string.m4399_ope_fv_status_maintain);
            }
        },
        success("success") {
            @Override
            public int type() {
                return 1;
            }

            @Override
            public String title() {
                return Res.getString(R.string.m4399_ope_fv_status_success);
            }
        },
        fail("fail") {
            @Override
            public int type() {
                return 2;
            }

            @Override
            public String title() {
                return Res.getString(R.string.m4399_ope_fv_status_fail);
            }
        },
        limit("limit") {
            @Override
            public int type() {
                return 3;
            }

            @Override
            public String title() {
                return Res.getString(R.string.m4399_ope_fv_status_limit);
            }
        };

        final String key;

        Key(String key) {
            this.key = key;
        }

        public abstract int type();

        public abstract String title();
    }

    /**
     * Each constant carries its lowercase name in type.
     */
    public enum Type {
        login("login"),
        play("play"),
        pay("pay"),
        setting("setting");
        public final String type;

        Type(String type) {
            this.type = type;
        }
    }
}
