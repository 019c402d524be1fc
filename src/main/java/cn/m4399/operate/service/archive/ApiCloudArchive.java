/*
 * Runs cloud save operations (init, get, list and save) off the main thread and reports each
 * outcome back on it. Every public method submits a task to one cached thread pool that all
 * instances share. The task calls CloudArchiveService and then posts either the success listener
 * or the failure listener to the main looper through a shared Handler. Exceptions are turned into
 * numeric codes before posting. init must succeed first, because the service rejects the other
 * calls until then, and those rejections arrive through the failure listener rather than as thrown
 * exceptions.
 */
package cn.m4399.operate.service.archive;

import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.Archive;
import cn.m4399.operate.flavor.ea.utils.UserMonitor;
import cn.m4399.operate.provider.OperateCode;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlLog;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApiCloudArchive {

    /**
     * Because this is a cached pool, tasks from separate calls may run at the same time, so two
     * calls made in a row are not guaranteed to finish, or call back, in that order.
     */
    private static final ExecutorService sExecutorService = Executors.newCachedThreadPool();
    /**
     * All listener callbacks are posted here, so listeners run on the main thread no matter which
     * worker ran the request.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Holds the init state for this instance; a second init on the same instance fails because the
     * service throws on a repeat.
     */
    private final CloudArchiveService mCloudArchiveService = new CloudArchiveService();

    public void init(final String publicKey,
                     final OnSuccessNoDataListener onSuccessNoDataListener,
                     final OnFailureListener onFailureListener,
                     final OnUserChangedListener onUserChangedListener) {
        // Any failure, including the service's IllegalStateException for a repeated init or its
        // IllegalArgumentException for an empty key, ends in the catch and reaches the failure
        // listener with code 5.
        sExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    mCloudArchiveService.init(publicKey);
                    // The success callback is only posted here, and the user-change listener is
                    // registered right after on the worker thread, so monitoring starts only when
                    // init did not throw.
                    successCallback(onSuccessNoDataListener);
                    monitoringUserChanged(onUserChangedListener);
                } catch (Exception e) {
                    AlLog.e("cloud archive init failed");
                    AlLog.e(e);
                    failureCallback(onFailureListener, e);
                }
            }
        });
    }

    /**
     * A null listener means no monitor is registered at all; otherwise each user change reported
     * by UserMonitor calls onUserChanged, and the UserModel is not passed on.
     */
    private void monitoringUserChanged(final OnUserChangedListener onUserChangedListener) {
        if (onUserChangedListener != null) {
            UserMonitor.monitoring(new UserMonitor.Listener() {
                @Override
                public void onUser(UserModel userModel) {
                    onUserChangedListener.onUserChanged();
                }
            });
        }
    }

    /**
     * Reads the service flag directly on the caller's thread, without going through the pool.
     */
    public boolean isInited() {
        return mCloudArchiveService.isInited();
    }

    /**
     * index is passed through unchecked; before the request the service only verifies init and
     * that uid and state are non-empty.
     */
    public void get(final CloudArchiveUserInfo cloudArchiveUserInfo,
                    final int index,
                    final OnSuccessHaveDataListener<Archive> onSuccessHaveDataListener,
                    final OnFailureListener onFailureListener) {
        sExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    Archive archive = mCloudArchiveService.get(cloudArchiveUserInfo, index);
                    successCallback(onSuccessHaveDataListener, archive);
                } catch (Exception e) {
                    AlLog.e(e);
                    failureCallback(onFailureListener, e);
                }
            }
        });
    }

    /**
     * On success, the list items carry only index, title and update time, with no archive data.
     */
    public void list(final CloudArchiveUserInfo cloudArchiveUserInfo,
                     final OnSuccessHaveDataListener<List<Archive>> onSuccessHaveDataListener,
                     final OnFailureListener onFailureListener) {
        sExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Archive> archiveList = mCloudArchiveService.list(cloudArchiveUserInfo);
                    successCallback(onSuccessHaveDataListener, archiveList);
                } catch (Exception e) {
                    AlLog.e(e);
                    failureCallback(onFailureListener, e);
                }
            }
        });
    }

    /**
     * A null archive, or one with an empty title or empty data, is rejected by the service and
     * reported as failure code 5.
     */
    public void save(final CloudArchiveUserInfo cloudArchiveUserInfo,
                     final Archive archive,
                     final OnSuccessNoDataListener onSuccessNoDataListener,
                     final OnFailureListener onFailureListener) {
        sExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    mCloudArchiveService.save(cloudArchiveUserInfo, archive);
                    successCallback(onSuccessNoDataListener);
                } catch (Exception e) {
                    AlLog.e(e);
                    failureCallback(onFailureListener, e);
                }
            }
        });
    }

    /**
     * Picks the code from the exception type: a rejected server reply arrives as
     * CloudArchiveResponseFailedException and gives 3, while a network error, thrown as
     * IOException, gives 5.
     */
    private void failureCallback(final OnFailureListener onFailureListener,
                                 final Exception e) {
        if (onFailureListener != null) {
            // 3: server answered with a failure, 5: any other failure
            failureCallback(onFailureListener, e instanceof CloudArchiveResponseFailedException ? 3 : 5, e.getMessage());
        }
    }

    private void failureCallback(final OnFailureListener onFailureListener,
                                 final int code,
                                 final String message) {
        if (onFailureListener != null) {
            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Concatenating with an empty string turns a null message into the text
                    // "null", so onFailure never receives null.
                    onFailureListener.onFailure(code, "" + message);
                }
            });
        }
    }

    /**
     * Generic so that get (one Archive) and list (a List of Archive) share one path; a null
     * listener silently drops the result.
     */
    private <T> void successCallback(final OnSuccessHaveDataListener<T> onSuccessHaveDataListener,
                                     final T data) {
        if (onSuccessHaveDataListener != null) {
            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onSuccessHaveDataListener.onSuccess(data);
                }
            });
        }
    }

    /**
     * Used by init and save, which have no payload; a null listener drops the success.
     */
    private void successCallback(final OnSuccessNoDataListener onSuccessNoDataListener) {
        if (onSuccessNoDataListener != null) {
            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onSuccessNoDataListener.onSuccess();
                }
            });
        }
    }

    public interface OnSuccessNoDataListener {
        void onSuccess();
    }

    public interface OnSuccessHaveDataListener<T> {
        void onSuccess(T data);
    }

    /**
     * The codes passed to onFailure from this class are 3 and 5.
     */
    public interface OnFailureListener extends OperateCode {
        void onFailure(int code, String message);
    }

    public interface OnUserChangedListener {
        void onUserChanged();
    }
}
