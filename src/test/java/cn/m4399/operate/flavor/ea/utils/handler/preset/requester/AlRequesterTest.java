/*
 * Feeds the requesters from AlRequesterFactory through a fake executor that counts each request
 * and answers at once with the next queued AlResult, then follows the dialogs their handler chains
 * open. require holds both network errors and failures behind retry dialogs until a success
 * reaches the listener, while optional retries network errors only and passes other failures on.
 * Both let only one request run at a time. The last test builds a chain by hand to show that
 * AlResultHandlerComplete stops the chain and that every doChain starts again at the first
 * handler. setUp initialises the SDK context first so that handlers can build dialogs and toasts.
 */
package cn.m4399.operate.flavor.ea.utils.handler.preset.requester;

import android.app.Dialog;

import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.R;
import cn.m4399.operate.flavor.FlavorHost;
import cn.m4399.operate.flavor.ea.utils.handler.AlResultHandlerChainImpl;
import cn.m4399.operate.flavor.ea.utils.handler.preset.AlResultHandlerComplete;
import cn.m4399.operate.flavor.ea.utils.handler.preset.AlResultHandlerFailureRetry;
import cn.m4399.operate.flavor.ea.utils.handler.preset.AlResultHandlerNetworkErrorRetry;
import cn.m4399.operate.initilize.ApiInitialize;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import static cn.m4399.operate.flavor.FlavorHost.dialog;
import static cn.m4399.operate.flavor.FlavorHost.in;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The requesters of the EA flavour: their handler chains' retry dialogs and completion. */
@RunWith(RobolectricTestRunner.class)
public class AlRequesterTest {
    /**
     * Three results whose success flag and code decide which handler acts; only SUCCESS carries
     * data.
     */
    private static final AlResult<String> NETWORK_ERROR = new AlResult<>(183, false, "no network");
    private static final AlResult<String> FAILURE = new AlResult<>(500, false, "busy");
    private static final AlResult<String> SUCCESS = new AlResult<>(200, true, "success", "data");

    private FlavorHost host;
    /** The results the server gives, one per request; what the listener got. */
    private final Deque<AlResult<String>> answers = new ArrayDeque<>();
    private final List<AlResult<String>> got = new ArrayList<>();
    /**
     * Calls that reached the executor, one per attempt, retries included.
     */
    private int requests;

    /**
     * Answers synchronously on the caller's thread; ArrayDeque.poll returns null once the queued
     * answers run out.
     */
    private final AlRequestExecutor<String> executor = new AlRequestExecutor<String>() {
        @Override
        public void request(AlListener<String> listener) {
            requests++;
            listener.onFinished(answers.poll());
        }
    };

    @Before
    public void setUp() {
        host = new FlavorHost();
        ApiInitialize.initSdkContext(host.top(), new OperateConfig.Builder(host.top()).setGameKey("70001").build());
    }

    /**
     * Clicks the retry dialog's positive button and settles 200 ms so the repeated request and any
     * dialog it causes are processed.
     */
    private void retry(Dialog dialog) {
        in(dialog, "m4399_id_tv_positive").performClick();
        host.settle(200);
    }

    @Test
    public void requireHoldsErrorsBehindRetryDialogsUntilSuccess() {
        // Request 1 gets the network error and its dialog, the retry gets the failure and a
        // failure dialog, the second retry gets the success, so requests ends at 3.
        answers.addAll(Arrays.asList(NETWORK_ERROR, FAILURE, SUCCESS));
        AlRequesterFactory.require(host.top(), executor, got::add).executeRequest();
        host.settle(200);
        Dialog network = dialog();
        assertTrue(network instanceof AlResultHandlerNetworkErrorRetry);
        assertTrue(got.isEmpty());

        retry(network);
        Dialog failure = dialog();
        assertFalse(network.isShowing());
        assertTrue(failure instanceof AlResultHandlerFailureRetry);
        assertTrue(got.isEmpty());

        retry(failure);
        assertFalse(failure.isShowing());
        // Only the success reached the listener; both errors were held back by dialogs.
        assertEquals(Arrays.asList(SUCCESS), got);
        assertEquals(3, requests);
    }

    @Test
    public void optionalPassesFailuresOnAndRetriesNetworkErrorsOnly() {
        // Request 1 opens the network dialog, a second network error arrives while it shows, and
        // the retry then meets FAILURE, which optional hands to the listener.
        answers.addAll(Arrays.asList(NETWORK_ERROR, NETWORK_ERROR, FAILURE));
        AlRequester<String> requester = AlRequesterFactory.optional(host.top(), executor, got::add);
        requester.executeRequest();
        host.settle(200);
        Dialog network = dialog();
        // Failing again while the dialog shows only says so.
        requester.executeRequest();
        host.settle(200);
        assertEquals(network, dialog());
        // The repeat network error is only announced with the m4399_ope_network_error string and
        // opens no second dialog.
        assertEquals(host.top().getString(R.string.m4399_ope_network_error), ShadowToast.getTextOfLatestToast());
        assertTrue(got.isEmpty());

        retry(network);
        assertFalse(network.isShowing());
        assertEquals(Arrays.asList(FAILURE), got);
    }

    @Test
    public void oneRequestAtATime() {
        // Here the executor only stores the listener and never answers, so the request stays
        // pending until the test calls onFinished itself.
        final List<AlListener<String>> pending = new ArrayList<>();
        AlRequester<String> requester = AlRequesterFactory.optional(host.top(), pending::add, got::add);
        requester.executeRequest();
        // The second call is dropped while the first is unanswered, so only one listener is
        // stored.
        requester.executeRequest();
        assertEquals(1, pending.size());
        pending.get(0).onFinished(SUCCESS);
        // Once the pending request has finished, a new one reaches the executor again.
        requester.executeRequest();
        assertEquals(2, pending.size());
        assertEquals(Arrays.asList(SUCCESS), got);
        // A success under optional opens no dialog.
        assertNull(dialog());
    }

    @Test
    public void theCompleteHandlerEndsTheChainWhichRestartsPerResult() {
        final List<String> seen = new ArrayList<>();
        AlResultHandlerChainImpl<String> chain = new AlResultHandlerChainImpl.Builder<String>()
                .addAlResultHandler((result, next) -> {
                    seen.add("first " + result.message());
                    next.doHandle(result);
                })
                .addAlResultHandler(new AlResultHandlerComplete<String>(result -> seen.add("complete " + result.message())))
                .addAlResultHandler((result, next) -> seen.add("after complete"))
                .build();
        // FAILURE and SUCCESS both reach the complete handler, so it ends the chain on failures as
        // well, and the second run starts again at the first handler.
        chain.doChain(FAILURE);
        chain.doChain(SUCCESS);
        assertEquals(Arrays.asList("first busy", "complete busy", "first success", "complete success"), seen);
    }
}
