/*
 * Wraps FfmpegDynamicLoad: the constructor starts it and turns its result into a status that any
 * number of waiters can observe. Each waitLoadFinished call adds an observer. Because addObserver
 * replays the current status at once, a waiter added after the load has finished is called back
 * immediately, and an earlier one is called when SUCCESS or FAILURE arrives. The progress dialog
 * can be shown while waiting and is dismissed on a final status.
 */
package cn.m4399.operate.ffmpeg;

import android.app.Activity;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

import java.util.Observable;
import java.util.Observer;

public class FfmpegDynamicLoadHelper {
    private final StatusObservable mStatusObservable = new StatusObservable();

    private final FfmpegDynamicLoad mFfmpegDynamicLoad;

    public FfmpegDynamicLoadHelper(Activity activity) {
        mFfmpegDynamicLoad = new FfmpegDynamicLoad(activity, new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                mStatusObservable.setStatus(result.success() ? Status.SUCCESS : Status.FAILURE);
            }
        });
        // If the library is already loaded in this process, SUCCESS is set during this call.
        this.start();
    }

    private void start() {
        mStatusObservable.setStatus(Status.STARTED);
        mFfmpegDynamicLoad.start();
    }

    public void waitLoadFinished(final AlListener<Void> alListener) {
        this.waitLoadFinished(true, alListener);
    }

    public void waitLoadFinished(final boolean showProgressDialog,
                                 final AlListener<Void> alListener) {
        if (showProgressDialog) {
            mFfmpegDynamicLoad.showProgressDialog();
        }

        mStatusObservable.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                Status status = mStatusObservable.status();
                // NOT_START and STARTED are ignored, so only a final status reaches the listener.
                if (status == Status.SUCCESS || status == Status.FAILURE) {
                    if (showProgressDialog) {
                        mFfmpegDynamicLoad.dismissProgressDialog();
                    }
                    alListener.onFinished(
                            status == Status.SUCCESS ? AlResult.OK : AlResult.BAD);
                }
            }
        });
    }

    private static class StatusObservable extends Observable {
        private Status mStatus = Status.NOT_START;

        @Override
        public synchronized void addObserver(Observer o) {
            super.addObserver(o);

            // The replay runs under the same lock as setStatus, so no status change can fall
            // between registering and replaying.
            o.update(this, mStatus);
        }

        public synchronized void setStatus(Status status) {
            mStatus = status;
            setChanged();
            notifyObservers(status);
        }

        public synchronized Status status() {
            return mStatus;
        }
    }

    private enum Status {
        NOT_START, STARTED, FAILURE, SUCCESS,
    }
}
