/*
 * A host activity that applies the game's configured orientation before the base class builds its
 * content.
 */
package cn.m4399.operate.component;

import android.os.Bundle;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.app.AbsActivity;

/**
 * The generic host activity for the SDK's fragments, started through
 * {@link AbsActivity.Launcher}. It must be declared in the manifest.
 */
public class OperateActivity extends AbsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Starts in the game's orientation; a hosted fragment may set its own afterwards.
        if (OperateCenter.getInstance().getConfig() != null) {
            // Skipped when getConfig() returns null, which leaves whatever orientation the
            // manifest or the system gives.
            setRequestedOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        }

        // Runs after the orientation request, so the base setup starts with that orientation
        // already asked for.
        super.onCreate(savedInstanceState);
    }
}
