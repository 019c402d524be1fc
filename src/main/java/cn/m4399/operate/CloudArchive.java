package cn.m4399.operate;

import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.service.archive.ApiCloudArchive;
import cn.m4399.operate.service.archive.CloudArchiveUserInfo;

import java.util.List;

/**
 * The cloud archive manager. Initialized through {@link CloudArchive#init(String, InitListener)}.
 */
public class CloudArchive {

    /**
     * One API object is shared by every CloudArchive; instances differ only in the user info they
     * carry.
     */
    private static final ApiCloudArchive sApiCloudArchive = new ApiCloudArchive();
    private static CloudArchive sCloudArchive = null;
    private final CloudArchiveUserInfo mCloudArchiveUserInfo;

    /**
     * Takes uid, state and level from the provider's current user once, at construction. Later
     * user changes do not alter this instance.
     */
    private CloudArchive() {
        final UserModel user = OperateProvider.get().user();
        mCloudArchiveUserInfo = new CloudArchiveUserInfo(user.uid, user.state, user.level);
    }

    /**
     * Get cloud archive.
     *
     * @return The cloud archive.
     */
    public static CloudArchive getCloudArchive() {
        // Until a user-change event has stored an archive, each call builds a new instance from
        // the current user and does not keep it.
        if (sCloudArchive == null) {
            return new CloudArchive();
        }
        return sCloudArchive;
    }

    /**
     * Init cloud archive.
     *
     * @param gameId       The game ID.
     * @param initListener The init listener.
     */
    public static void init(String gameId, final InitListener initListener) {
        // The init listener serves as both the success and the failure callback. On a user change,
        // the stored archive is replaced before the listener is told.
        sApiCloudArchive.init(gameId, initListener, initListener, new ApiCloudArchive.OnUserChangedListener() {
            @Override
            public void onUserChanged() {
                // The old archive is read before the swap so the listener can receive both. It may
                // be null.
                final CloudArchive oldArchive = sCloudArchive;
                final CloudArchive newArchive = loginUserNewCloudArchive();
                sCloudArchive = newArchive;
                if (initListener != null) {
                    initListener.onUserChanged(oldArchive, newArchive);
                }
            }
        });
    }

    /**
     * Whether cloud archive service is inited.
     *
     * @return True if inited, otherwise false.
     */
    public static boolean isInited() {
        return sApiCloudArchive.isInited();
    }

    /**
     * Create a new cloud archive for the logged-in user.
     *
     * @return The new cloud archive, or null if no user is logged in.
     */
    private static CloudArchive loginUserNewCloudArchive() {
        // Returns null when nobody is logged in. After logout, sCloudArchive becomes null and the
        // listener receives a null new archive.
        if (OperateCenter.getInstance().isLogin()) {
            return new CloudArchive();
        }
        return null;
    }

    /**
     * Get an archive by id from cloud.
     *
     * @param id          The id of archive
     * @param getListener The get listener.
     */
    public void get(int id, final GetListener getListener) {
        // The listener is passed twice, once for the success path and once for the failure path.
        sApiCloudArchive.get(mCloudArchiveUserInfo, id, getListener, getListener);
    }

    /**
     * List all archives belonging to the user.
     *
     * @param listListener The list listener.
     */
    public void list(final ListListener listListener) {
        // Requests are made for the user captured when this instance was built, not for whoever is
        // logged in now.
        sApiCloudArchive.list(mCloudArchiveUserInfo, listListener, listListener);
    }

    /**
     * Save an archive.
     *
     * @param archive      The archive to save.
     * @param saveListener The save listener.
     */
    public void save(final Archive archive, final SaveListener saveListener) {
        sApiCloudArchive.save(mCloudArchiveUserInfo, archive, saveListener, saveListener);
    }

    /**
     * The init listener.
     */
    public interface InitListener extends ApiCloudArchive.OnSuccessNoDataListener, ApiCloudArchive.OnFailureListener {
        /**
         * Call if cloud archive inited success.
         */
        @Override
        public void onSuccess();

        /**
         * Call if cloud archive inited failed.
         *
         * @param errCode The error code.
         * @param message Error info.
         */
        @Override
        public void onFailure(int errCode, String message);

        /**
         * Call if the logged-in user changed.
         *
         * @param oldArchive The previous user cloud archive, may be null.
         * @param newArchive The new user cloud archive, null if no user is logged in.
         */
        void onUserChanged(CloudArchive oldArchive, CloudArchive newArchive);
    }

    /**
     * The save listener.
     */
    public interface SaveListener extends ApiCloudArchive.OnSuccessNoDataListener, ApiCloudArchive.OnFailureListener {
        /**
         * Save success.
         */
        @Override
        public void onSuccess();

        /**
         * Save failed.
         *
         * @param errCode The error code.
         * @param message Error info.
         */
        @Override
        public void onFailure(int errCode, String message);
    }

    /**
     * The get listener.
     */
    public interface GetListener extends ApiCloudArchive.OnSuccessHaveDataListener<Archive>, ApiCloudArchive.OnFailureListener {
        /**
         * Get success.
         *
         * @param archive The archive.
         */
        @Override
        public void onSuccess(Archive archive);

        /**
         * Get failed.
         *
         * @param errCode The error code.
         * @param message Error info.
         */
        @Override
        public void onFailure(int errCode, String message);
    }

    /**
     * The list listener.
     */
    public interface ListListener extends ApiCloudArchive.OnSuccessHaveDataListener<List<Archive>>, ApiCloudArchive.OnFailureListener {
        /**
         * List archive success.
         *
         * @param archives The archived list.
         */
        @Override
        public void onSuccess(List<Archive> archives);

        /**
         * Query failed.
         *
         * @param errCode The error code.
         * @param message Error info.
         */
        @Override
        public void onFailure(int errCode, String message);
    }

}
