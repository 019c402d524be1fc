/*
 * Polls a payment status in rounds until a result ends the wait or a countdown runs out, then
 * hands one result to the listener. Subclasses supply a fresh Callable for each round and the
 * result used on expiry. Each start() runs the worker on the AlContext executor and posts a
 * main-thread check DELAY_INTERVAL seconds later. That check either finishes, or drops a slow
 * worker, and then calls start() again. mTimeout is the shared countdown, and mFinalResult keeps
 * the last answer a worker completed.
 */
package cn.m4399.operate.recharge.inquire;

import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.R;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class Inquiry {
    /**
     * Seconds per round: the wait before the check and also the amount taken off mTimeout each
     * time.
     */
    protected static final int DELAY_INTERVAL = 2;
    /**
     * Code 2 is not a finishing code, so null or failing answers keep polling.
     */
    protected static final AlResult<Void> RESULT_PROCESSING =
            new AlResult<>(2, true, R.string.m4399_ope_pay_status_processing_details);
    /* Timeout */
    private static final int TIMEOUT_DEFAULT = 6;

    /* Fields */
    protected String mInquiryUrl;
    /**
     * With 6 and an interval of 2 the countdown goes 6 to 4 to 2 to 0, giving three rounds before
     * the expiry branch runs.
     */
    protected final AtomicInteger mTimeout = new AtomicInteger(TIMEOUT_DEFAULT);
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /* Final result */
    private AlResult<Void> mFinalResult;
    /**
     * Not final because it is swapped for a no-op once a finishing result has been delivered.
     */
    private AlListener<Void> mListener;

    public Inquiry(AlListener<Void> listener) {
        mListener = listener;
    }

    /**
     * Called every round because a FutureTask runs its Callable only once.
     */
    protected abstract Callable<AlResult<Void>> newInquiryWorker();

    protected abstract AlResult<Void> newTimeoutResult();

    protected boolean shouldFinish(AlResult<Void> result) {
        int code = result.code();
        return code == 0 || code == 3;
    }

    public void start() {
        final Callable<AlResult<Void>> inquiryJob = newInquiryWorker();
        final FutureTask<AlResult<Void>> task = new FutureTask<>(inquiryJob);

        if (mTimeout.get() > 0) {
            mTimeout.addAndGet(-DELAY_INTERVAL);
            AlContext.executor().execute(task);
            // Delay for next inquiry.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AlResult<Void> result;
                    // A worker still running after the interval is cancelled with interruption and
                    // not recorded, so mFinalResult keeps an earlier answer.
                    if (task.isDone()) {
                        try {
                            result = task.get();
                            if (result == null) {
                                result = RESULT_PROCESSING;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            result = RESULT_PROCESSING;
                        }
                        mFinalResult = result;

                        if (shouldFinish(result)) {
                            mListener.onFinished(result);

                            // Replace the listener so that it is not notified again.
                            mListener = new AlListener<Void>() {
                                @Override
                                public void onFinished(AlResult<Void> result) {
                                    // Do nothing.
                                }
                            };
                            return;
                        }
                    } else {
                        task.cancel(true);
                    }

                    // Not finished yet, start the next inquiry job.
                    start();
                }
            }, DELAY_INTERVAL * 1000);
        } else {
            // On expiry, no completed answer gives RESULT_PROCESSING, a network-error answer gives
            // a code 2 no-connection result, and anything else defers to newTimeoutResult().
            mFinalResult = mFinalResult == null ? RESULT_PROCESSING
                    : mFinalResult.isNetworkError()
                    ? new AlResult<>(2, true, R.string.m4399_network_error_no_connection)
                    : newTimeoutResult();
            mListener.onFinished(mFinalResult);
        }
    }

    @Override
    public String toString() {
        return "Inquiry{" +
                "mInquiryUrl='" + mInquiryUrl + '\'' +
                ", mTimeout=" + mTimeout +
                '}';
    }
}
