/*
 * Reaches AliPayImpl's private parseResult by reflection and feeds it wallet result strings. For
 * each one it checks the code and success of the returned AlResult, and that its PayStatus data
 * carries the same code. The table covers each listed status, an unknown status and a missing one,
 * both of which give 2 true, and fields in a different order, so the status is found by its key
 * wherever it sits.
 */
package cn.m4399.operate.recharge.channel.impl;

import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.samples.Host;
import cn.m4399.operate.samples.SingleGameActivity;
import cn.m4399.operate.support.AlResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AliPayImplTest {

    @Test
    public void theWalletsResultStatusSetsThePayStatus() throws Exception {
        // The statuses' texts come from the SDK's resources.
        new Host(SingleGameActivity.class);
        Method parse = AliPayImpl.class.getDeclaredMethod("parseResult", String.class);
        // parseResult is private, so setAccessible is needed before invoke calls it on a fresh
        // instance.
        parse.setAccessible(true);
        String[][] cases = {
                {"resultStatus={9000};memo={};result={paid}", "0 true"},
                {"resultStatus={8000};memo={}", "2 true"},
                {"resultStatus={6004};memo={}", "2 true"},
                {"resultStatus={6001};memo={user cancelled}", "1 false"},
                {"resultStatus={4000};memo={}", "3 false"},
                {"resultStatus={4001};memo={}", "3 false"},
                {"resultStatus={6002};memo={}", "3 false"},
                {"resultStatus={1234}", "2 true"},
                {"memo={x};result={};resultStatus={6001}", "1 false"},
                {"memo={};result={}", "2 true"}};
        for (String[] c : cases) {
            AlResult<?> result = (AlResult<?>) parse.invoke(new AliPayImpl(), c[0]);
            // The input string is the assert message, so a failing row names itself.
            assertEquals(c[0], c[1], result.code() + " " + result.success());
            assertEquals(c[0], result.code(), ((PayStatus) result.data()).code);
        }
    }
}
