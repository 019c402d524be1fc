/*
 * A test host that opens a FragmentActivity for the flavour tests, keeps the floating ball hidden
 * so that settling can return, and adds helpers the tests chain together. initEa sets this
 * activity as the game's, runs ExclusiveAgent.init and polls with until until the SDK reports it
 * is inited and has a config. The static helpers find the newest dialog still showing and look up
 * its views by id name. webUrl combines them to read the last URL loaded into the web view of that
 * dialog, or else of the top activity.
 */
package cn.m4399.operate.flavor;

import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import cn.m4399.operate.ExclusiveAgent;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.main.ApiMain;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.samples.Host;

import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * A game's activity under Robolectric (see Host) for the flavour tests: the exclusive-agent game
 * of EaGameActivity, initialized once per JVM, and the player of a state.
 */
public class FlavorHost extends Host {
    /**
     * The game key that initEa builds its config with.
     */
    public static final String EA_GAME = "70001";
    /** Times onInitFinished was called for this host's init. */
    public int inits;

    public FlavorHost() {
        // The activity class the Host superclass opens for the game.
        super(FragmentActivity.class);
        // The floating ball's snap animation re-posts itself at the same instant; under the paused
        // looper its clock never moves, so settle() would never return. The player hides the ball.
        OperateProvider.get().getBallController().hide(FabController.ShowSource.CENTER_SET_HIDE);
    }

    /**
     * ExclusiveAgent.init with the EA game's key, then waits for the SDK to be inited. Init runs
     * once per JVM: this activity becomes the game's, as the game protocol step makes it.
     */
    public FlavorHost initEa() {
        OperateProvider.get().gameActivity(top());
        OperateConfig config = new OperateConfig.Builder(top()).setGameKey(EA_GAME).build();
        // Each call to the init callback counts into inits, so a test can tell whether this init
        // actually ran.
        ExclusiveAgent.init(top(), config, () -> inits++);
        // Waits up to 15000 ms for the SDK to be inited and have a config, then settles 300 ms
        // more.
        return until(() -> ApiMain.inited() && OperateProvider.get().config() != null, 15000).settle(300);
    }

    /** Makes the player of the state the current user, as a login does. */
    public UserModel login(String state, String uid) {
        UserModel user = new UserModel();
        user.state = state;
        user.uid = uid;
        // refreshUser is the call that makes the player current; the user object built here is
        // returned to the caller.
        OperateProvider.get().refreshUser(user);
        return user;
    }

    public FlavorHost until(Callable<Boolean> done, long millis) {
        // The deadline is wall-clock time, while each settle(100) advances the looper.
        long end = System.currentTimeMillis() + millis;
        try {
            // Stops as soon as the check is true or the deadline passes; it returns this in both
            // cases, so callers check the condition themselves afterwards.
            while (!done.call() && System.currentTimeMillis() < end) {
                settle(100);
            }
        } catch (Exception e) {
            // An exception from the check is rethrown unchecked, so the helper can be called
            // without a throws clause.
            throw new IllegalStateException(e);
        }
        return this;
    }

    /** The dialog shown last and still showing, or null. */
    public static Dialog dialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Scans from the newest shown dialog to the oldest, skipping dismissed ones.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /** The view of the id name in the dialog. */
    @SuppressWarnings("unchecked")
    public static <V extends View> V in(Dialog dialog, String idName) {
        // The id is looked up by name at run time in the dialog's package, so tests need no R
        // constants.
        return (V) dialog.findViewById(dialog.getContext().getResources()
                .getIdentifier(idName, "id", dialog.getContext().getPackageName()));
    }

    public static String text(Dialog dialog, String idName) {
        // String.valueOf turns the view's CharSequence into a String.
        return String.valueOf(((TextView) in(dialog, idName)).getText());
    }

    /** The url the web view of the dialog on top, else of the top activity, loaded; or null. */
    public String webUrl() {
        Dialog dialog = dialog();
        // The top dialog's web view is tried first; the activity's view is used when there is no
        // dialog or the dialog has no web view.
        WebView web = dialog == null ? null : in(dialog, "m4399_native_webview");
        if (web == null) {
            web = (WebView) find("m4399_native_webview");
        }
        return shadowOf(web).getLastLoadedUrl();
    }

    /**
     * Narrows the return type so that calls chain on FlavorHost.
     */
    @Override
    public FlavorHost settle(long millis) {
        super.settle(millis);
        return this;
    }
}
