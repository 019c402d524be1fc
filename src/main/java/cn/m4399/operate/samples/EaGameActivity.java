/*
 * Drives a landscape demo screen for the ExclusiveAgent SDK. onCreate binds the layout's input
 * fields and buttons, wires click handlers for activity codes, gift codes, share and comment,
 * attaches a context menu of game box actions, and finally starts the SDK. Start-up is chained, so
 * OperateCenter.gameProtocol completes before ExclusiveAgent.init is called. Results from the code
 * and action callbacks, and the init notice, all go through toastAndLog, while back presses go to
 * OperateCenter.shouldQuitGame, which decides whether the app exits.
 */
package cn.m4399.operate.samples;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.m4399.operate.ExclusiveAgent;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateAction;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;

public class EaGameActivity extends FragmentActivity {
    /**
     * TODO: Apply your game key here to interconnect with the SDK.
     */
    private static final String GAME_KEY = "70001";

    /**
     * Prefixed to every toast text and used as the log tag in toastAndLog.
     */
    private static final String TAG = "【EaDemo】";

    /**
     * These view fields are bound in onCreate and stay null until then; the code handlers read the
     * EditText contents only when their buttons are clicked.
     */
    private Button mBtnGameBoxAction;
    private EditText mEdtUseActivityId;
    private EditText mEdtUseActivityCode;
    private EditText mEdtUseGiftId;
    private EditText mEdtUseGiftCode;

    /**
     * Game box actions offered in the context menu, each ending with its action id.
     */
    private final String[] mActionsRegistered = {
            "活动详情页:51VNTysMcAfGwwLFCA8",
            "礼包详情页:51AqhHrPTeHrKVzdGcb",
            "游戏圈:51nfesTWNwVSYhXfxd1",
            "游戏详情页:51nnEXdiUzpcsmbdgH2",
            "游戏盒首页:51pGGDxXSkqMrWMlNOb"
    };

    /**
     * Needs mBtnGameBoxAction already bound, as onCreate does before calling it; the lookup starts
     * at the button, which itself carries the searched id, so the menu is attached to that same
     * button.
     */
    private void addGameBoxActionMenu() {
        View btnBoxActionView = mBtnGameBoxAction.findViewById(R.id.demo_ea_btn_game_box_action);
        btnBoxActionView.setLongClickable(true);
        btnBoxActionView.setFocusable(true);
        btnBoxActionView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Every registered entry becomes one menu item titled with the full string, label
                // and id together; onContextItemSelected later strips the title back to the id.
                for (String title : mActionsRegistered) {
                    menu.add(title);
                }
            }
        });
    }

    private void initSDK() {
        final OperateConfig operateConfig = new OperateConfig.Builder(this)
                .setDebugEnabled(BuildConfig.DEBUG)
                .setGameKey(GAME_KEY)
                .setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                .compatNotch(true).build();

        // Captured because inside the anonymous listener below, this would refer to the listener
        // rather than the activity.
        final Activity activity = this;
        OperateCenter.getInstance().gameProtocol(this, operateConfig, new OpeResultListener() {
            @Override
            public void onResult(int resultCode, String resultMessage) {
                // ExclusiveAgent.init is reached only from the gameProtocol callback and runs
                // whatever resultCode or message that callback receives.
                ExclusiveAgent.init(activity, operateConfig, new ExclusiveAgent.OnInitGlobalListener() {
                    @Override
                    public void onInitFinished() {
                        toastAndLog(getString(R.string.ea_demo_init_complete));
                    }
                });
            }
        });
    }

    /**
     * Shows the message as a toast and logs it.
     *
     * @param msg The message to show.
     */
    private void toastAndLog(String msg) {
        Toast.makeText(this, TAG + msg, Toast.LENGTH_SHORT).show();
        Log.d(TAG, msg);
    }

    /**
     * Comment the game.
     */
    public void comment() {
        // Only registers the click listener, and the comment flow starts when the button is
        // tapped; onCreate calls this after setContentView so findViewById can find the button.
        findViewById(R.id.demo_ea_btn_comment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OperateCenter.getInstance().comment(EaGameActivity.this);
            }
        });
    }

    public void doUseActivityCode() {
        // Both fields are read at call time, so empty fields are passed on as empty strings.
        ExclusiveAgent.useActivityCode(mEdtUseActivityId.getText().toString(), mEdtUseActivityCode.getText().toString(), new OpeResultListener() {
            @Override
            public void onResult(int resultCode, String resultMessage) {
                // Code 5 inserts the ea_demo_api_track_exception text between code and message,
                // e.g. code 5 with message m shows 5: followed by that text and then m; any other
                // code shows just code:message.
                if (resultCode == 5) {
                    toastAndLog(resultCode + ":" + getText(R.string.ea_demo_api_track_exception) + resultMessage);
                } else {
                    toastAndLog(resultCode + ":" + resultMessage);
                }
            }
        });
    }

    public void doUseGiftCode() {
        // Same branching as doUseActivityCode, applied to the gift id and gift code fields.
        ExclusiveAgent.useGiftCode(mEdtUseGiftId.getText().toString(), mEdtUseGiftCode.getText().toString(),
                new OpeResultListener() {
                    @Override
                    public void onResult(int resultCode, String resultMessage) {
                        if (resultCode == 5) {
                            toastAndLog(resultCode + "：" + getText(R.string.ea_demo_api_track_exception) + resultMessage);
                        } else {
                            toastAndLog(resultCode + ":" + resultMessage);
                        }
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // The default back behaviour is not invoked; the activity finishes and System.exit(0) ends
        // the process only when the listener reports confirmed, otherwise nothing happens.
        OperateCenter.getInstance().shouldQuitGame(this, new OperateCenter.OnQuitGameListener() {
            @Override
            public void onQuitGame(boolean confirmed) {
                if (confirmed) {
                    finish();
                    System.exit(0);
                }
            }
        });
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Drop all special characters to get related id.
        final String key = String.valueOf(item.getTitle()).replaceAll("[^a-zA-Z0-9]", "");
        // For example the title 游戏圈:51nfesTWNwVSYhXfxd1 becomes 51nfesTWNwVSYhXfxd1. The key goes
        // first to OperateAction.support, and OperateAction.perform is called with the same key
        // only inside that callback.
        OperateAction.support(key, new OpeResultListener() {
            @Override
            public void onResult(int resultCode, String resultMessage) {
                toastAndLog(OperateAction.perform(key) + ", " + resultMessage);
            }
        });

        // Returning true tells Android the selection has been handled.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        GameSettings.compactNotch(this);
        setContentView(R.layout.ea_game_activity);

        mBtnGameBoxAction = (Button) findViewById(R.id.demo_ea_btn_game_box_action);

        mEdtUseActivityId = (EditText) findViewById(R.id.demo_ea_edt_use_activity_id);
        mEdtUseActivityCode = (EditText) findViewById(R.id.demo_ea_edt_use_activity_code);
        findViewById(R.id.demo_ea_btn_use_activity_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doUseActivityCode();
            }
        });

        mEdtUseGiftId = (EditText) findViewById(R.id.demo_ea_edt_use_gift_id);
        mEdtUseGiftCode = (EditText) findViewById(R.id.demo_ea_edt_use_gift_code);
        findViewById(R.id.demo_ea_btn_use_gift_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doUseGiftCode();
            }
        });
        addGameBoxActionMenu();

        share();

        comment();

        initSDK();
    }

    /**
     * Share the game.
     */
    public void share() {
        // Like comment, this only attaches a listener, and OperateCenter.share receives the
        // activity itself through EaGameActivity.this.
        findViewById(R.id.demo_ea_btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OperateCenter.getInstance().share(EaGameActivity.this);
            }
        });
    }
}
