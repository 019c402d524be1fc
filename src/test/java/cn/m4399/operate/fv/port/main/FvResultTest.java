/*
 * Checks how FvResult turns the face SDK's errors and results into a code and message, and how
 * FvChecker validates a caller's arguments before a verification starts. from3rdError takes a
 * numeric error code as its own and falls back to fixed codes for non-numeric or missing errors,
 * while from3rdResult reports a pass as SUCCESS with its scores and otherwise uses the embedded
 * error. onRemoteSuccess lets a server confirmation override a local failure. FvChecker returns
 * the first missing argument it finds, in the order order number, client, user id and activity.
 */
package cn.m4399.operate.fv.port.main;

import android.app.Activity;

import cn.m4399.operate.fv.port.api.FvClient;
import cn.m4399.operate.fv.port.api.FvCode;
import cn.m4399.operate.fv.port.api.FvWorkOrder;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlResult;

import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** How the face SDK's outcomes and the caller's arguments map to the codes and messages reported. */
@RunWith(RobolectricTestRunner.class)
public class FvResultTest {
    @Before
    public void context() {
        // Builds an AlContext.Options on the test application before each test; the SDK code under
        // test runs after it.
        new AlContext.Options(RuntimeEnvironment.getApplication());
    }

    @Test
    public void sdkErrorsMapToTheirCodeOrTheFallbacks() {
        // The numeric code string "12" becomes the code 12, and the message joins domain, code and
        // reason with colons: "D:12:R".
        FvResult numeric = FvResult.from3rdError(new WbFaceError("D", "12", "", "R"));
        assertEquals(12, numeric.code);
        assertFalse(numeric.success());
        assertEquals("D:12:R", numeric.message());

        // The non-numeric code "x1" cannot be used, so the code falls back to FAILED_3RD_RESULT.
        assertEquals(FvCode.FAILED_3RD_RESULT, FvResult.from3rdError(new WbFaceError("D", "x1", "d", "r")).code);
        // Without an error object the code is FAILED_3RD_DUMMY and a non-empty message is still
        // supplied.
        FvResult none = FvResult.from3rdError(null);
        assertEquals(FvCode.FAILED_3RD_DUMMY, none.code);
        assertFalse(none.message().isEmpty());

        assertEquals(FvCode.FAILED_3RD_DUMMY, FvResult.from3rdResult(null).code);
        // A failed result takes its code from its embedded error, here the process domain's
        // not-logged-in error, which maps to 41000.
        assertEquals(41000, FvResult.from3rdResult(new WbFaceVerifyResult(false, "", "",
                new WbFaceError(WbFaceError.DOMAIN_PROCESS, WbFaceError.CODE_NOT_LOGGED_IN, "n", "r"))).code);
    }

    @Test
    public void aPassKeepsItsScoresAndTheServerCanConfirmAFailure() {
        FvResult pass = FvResult.from3rdResult(new WbFaceVerifyResult(true, "95.10", "88.20", null));
        assertEquals(FvCode.SUCCESS, pass.code);
        assertEquals("OK", pass.message());
        // The pass keeps its first score under liveRate in toMap, as the string "95.10".
        assertEquals("95.10", pass.toMap().get("liveRate"));

        FvResult failed = FvResult.from3rdError(new WbFaceError("D", "12", "desc", "R"));
        // The server's confirmation overrides the local failure, so code and message become
        // SUCCESS and "OK".
        failed.onRemoteSuccess();
        assertTrue(failed.success());
        assertEquals(FvCode.SUCCESS, failed.code);
        assertEquals("OK", failed.message());
    }

    @Test
    public void checksStopAtTheFirstMissingArgument() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FvChecker checker = new FvChecker();
        FvClient client = new FvClient("900001", FvClient.GROUP_OPERATE);
        // An empty order number is reported first, with ERROR_SDK_ARGS.
        AlResult<Void> noOrder = checker.doCheck(activity, client, new FvWorkOrder("1", ""));
        assertEquals(FvCode.ERROR_SDK_ARGS, noOrder.code());
        assertEquals("Face Verify order number not provided", noOrder.message());
        assertEquals("FvClient not provided", checker.doCheck(activity, null, new FvWorkOrder("1", "o")).message());
        assertEquals("Platform user id not provided",
                checker.doCheck(activity, client, new FvWorkOrder("", "o")).message());
        assertTrue(checker.doCheck(activity, client, new FvWorkOrder("1", "o")).success());
        // With the activity finishing, otherwise valid arguments still fail on the activity check.
        activity.finish();
        assertEquals("Activity not valid", checker.doCheck(activity, client, new FvWorkOrder("1", "o")).message());
    }
}
