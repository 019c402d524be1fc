/*
 * Holds the SDK's global state in statics: the context, the options passed to init, a lazily built
 * thread pool and the current user container. A context is installed by constructing Options with
 * a non-null context, and init must come after that, because it hands sAppContext to the network,
 * download and crash modules. Before init, options() returns throwaway defaults, so reads never
 * see null options. The Options builder also resolves the SDK's main storage directory on demand.
 */
package cn.m4399.operate.support;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import cn.m4399.operate.support.crash.CrashInterceptor;
import cn.m4399.operate.support.download.WebkitDownloader;
import cn.m4399.operate.support.network.Headers;
import cn.m4399.operate.support.network.NetworkContext;
import cn.m4399.operate.support.network.NetworkImageLoader;
import cn.m4399.operate.support.network.UserAgent;
import cn.m4399.operate.support.network.toolbox.DomainRecovery;
import cn.m4399.operate.support.persist.SdkFileIO;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The entrance to execute the global context of the SDK.
 * The caller needs to fire the initialization call {@link AlContext#init(Options)}
 * at the beginning of the module entry.
 */
public class AlContext {

    /**
     * Used by threadPoolSize, which gives each core 1 + 3 = 4 threads before clamping to the range
     * 5 to 12.
     */
    private static final int RATIO_WAIT_TO_COMPUTE = 3; //机器空闲时间占计算时间的3倍
    private static final int THREAD_POOL_MIN_SIZE = 5;
    private static final int THREAD_POOL_MAX_SIZE = 12;

    /**
     * Package-visible so the Options constructor can set it. Within this class it is written only
     * there, and only while it is still null.
     */
    static Context sAppContext;
    /**
     * The options for initialization.
     */
    private static Options sOptions;
    private static ExecutorService sExecutorService;
    private static UserContainer sUser;

    /**
     * The main theme of the SDK.
     */
    public static int activityTheme() {
        return options().themeId;
    }

    /**
     * Returns the application context.
     */
    public static Context appContext() {
        return sAppContext;
    }

    /**
     * Returns the thread pool of fixed size {@link Executors#newFixedThreadPool(int)}.
     */
    public static ExecutorService executor() {
        // Created lazily on the first call, with threadPoolSize() threads.
        if (sExecutorService == null) {
            sExecutorService = Executors.newFixedThreadPool(threadPoolSize());
        }
        return sExecutorService;
    }

    /**
     * Returns the image loader for SDK.
     */
    public static NetworkImageLoader imageLoader() {
        return NetworkImageLoader.defaultLoader();
    }

    public static View inflate(int resId) {
        return LayoutInflater.from(sAppContext).inflate(resId, null);
    }

    public static LayoutInflater inflater() {
        return LayoutInflater.from(sAppContext);
    }

    /**
     * Initialize the context by the valid {@link Options}.
     */
    public static void init(Options options) {
        // Returns early once both options and a context are present, so a second init keeps the
        // first options. If no Options was ever built with a context, init runs again on the next
        // call.
        if (sOptions != null && sAppContext != null) {
            return;
        }

        AlLog.v("%s", options);

        sOptions = options;
        AlLog.debuggable(options.debuggable);

        // With a recovery domain matrix, network setup also gets the check APIs, the listener and
        // the main directory. options() here returns the options just stored, and mainDir() may
        // create that directory.
        if (options.recoveryDomainMatrix != null) {
            NetworkContext.init(sAppContext,
                    options.recoveryDomainMatrix,
                    options.checkApiVector,
                    options().mainDir(),
                    options().domainChangedListener);
        } else {
            NetworkContext.init(sAppContext);
        }

        WebkitDownloader.init(sAppContext);

        // Crash interception is opt-in, because uploadCrash defaults to false.
        if (options.uploadCrash) {
            CrashInterceptor.init();
        }
    }

    public static void initLog(String tag, String logFileName) {
        AlLog.init(tag, logFileName);
    }

    /**
     * Check the client build type is debug or not.
     */
    public static boolean isDebugBuildType() {
        // Reads sOptions directly, so it must be called after init. "DEBUG" also matches because
        // the comparison ignores case.
        return "debug".equalsIgnoreCase(sOptions.sdkBuildType);
    }

    /**
     * Get options for initialization.
     */
    public static Options options() {
        // Before init, each call returns a new default Options, so setters on it are not kept and
        // fields read as defaults (themeId 0, null strings). Building it with a null context
        // leaves sAppContext unchanged.
        return sOptions == null ? new Options(null) : sOptions;
    }

    /**
     * Compute the thread pool capacity from the processor count.
     */
    private static int threadPoolSize() {
        // For example, 1 core gives 4, raised to 5; 2 cores give 8; 4 cores give 16, capped at 12.
        final int cpu = Runtime.getRuntime().availableProcessors();
        final int size = cpu * (1 + RATIO_WAIT_TO_COMPUTE);

        if (size < THREAD_POOL_MIN_SIZE) {
            return THREAD_POOL_MIN_SIZE;
        } else if (size > THREAD_POOL_MAX_SIZE) {
            return THREAD_POOL_MAX_SIZE;
        } else {
            return size;
        }
    }

    /**
     * Returns the user information.
     *
     * @return User instance never return null.
     */
    public static UserContainer user() {
        // Until withUser supplies a container, a placeholder is created lazily whose id, name and
        // state are all empty strings. Passing null to withUser makes the next call recreate that
        // placeholder.
        if (sUser == null) {
            sUser = new UserContainer() {
                @Override
                public String id() {
                    return "";
                }

                @Override
                public String name() {
                    return "";
                }

                @Override
                public String state() {
                    return "";
                }
            };
        }
        return sUser;
    }

    public static String version() {
        return "1.1.0+37";
    }

    public static void withUser(UserContainer user) {
        AlContext.sUser = user;
    }

    /**
     * Builder-style configuration where every setter returns this so calls can be chained. The
     * instance passed to init is the one options() returns afterwards.
     */
    public static class Options {
        public String sdkDisplayName;
        public String sdkProgramName;
        public String sdkVersion;
        public String sdkBuildType;

        public String appId;
        public String authority = "";
        public boolean debuggable;
        public final List<UserAgent> userAgents = new ArrayList<>();

        /**
         * The resource of the entrance startup animation.
         */
        public int startInAnim;
        /**
         * The resource of the entrance exit animation.
         */
        public int startOutAnim;
        /**
         * The resource of the entrance close animation.
         */
        public int finishInAnim;
        public int finishOutAnim;
        /**
         * The resource of the entrance dialog animation.
         */
        public int dialogAnim;
        /**
         * The user interface main theme.
         */
        public int themeId;

        public boolean compatNotchScreen;

        public boolean uploadCrash = false;
        public boolean ignoreSslError = true;

        public String[] checkApiVector;
        public String[][] recoveryDomainMatrix;
        public DomainRecovery.Listener domainChangedListener;

        private String mainDir;

        /**
         * Only the first non-null context is kept, and this constructor is what installs the
         * global context. An Options must therefore be built with a context before init or before
         * anything calls appContext().
         */
        public Options(Context context) {
            if (sAppContext == null) {
                sAppContext = context;
            }
        }

        public Options appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Options authority(String authority) {
            this.authority = authority;
            return this;
        }

        public Options compatNotchScreen(boolean compatNotchScreen) {
            this.compatNotchScreen = compatNotchScreen;
            return this;
        }

        public Options debuggable(boolean debuggable) {
            this.debuggable = debuggable;
            return this;
        }

        public Options dialogAnim(int dialogAnim) {
            this.dialogAnim = dialogAnim;
            return this;
        }

        public Options finishInAnim(int finishInAnim) {
            this.finishInAnim = finishInAnim;
            return this;
        }

        public Options finishOutAnim(int finishOutAnim) {
            this.finishOutAnim = finishOutAnim;
            return this;
        }

        public Options ignoreSslError(boolean ignoreSslError) {
            this.ignoreSslError = ignoreSslError;
            return this;
        }

        public Options mainDir(String mainDir) {
            this.mainDir = mainDir;
            return this;
        }

        /**
         * When no directory was set, resolves it lazily from the external files directory, falling
         * back to internal files when external storage is unavailable, and appends sdkProgramName.
         * For example, root /x/files with name op gives /x/files/op. The result is cached only
         * when SdkFileIO.mkdirs reports success; otherwise the unset value is returned and the
         * next call tries again.
         */
        public String mainDir() {
            if (TextUtils.isEmpty(mainDir)) {
                File root = sAppContext.getExternalFilesDir(null);

                if (root == null) {
                    root = sAppContext.getFilesDir();
                }
                if (SdkFileIO.mkdirs(root, sdkProgramName)) {
                    mainDir = root.getAbsolutePath() + File.separator + sdkProgramName;
                }
            }

            return mainDir;
        }

        /**
         * Sets all three recovery inputs together. init takes the recovery path of NetworkContext
         * only when urls is non-null.
         */
        public Options recoveryDomainGroup(String[][] urls, String[] apis,
                                           DomainRecovery.Listener listener) {
            recoveryDomainMatrix = urls;
            checkApiVector = apis;
            domainChangedListener = listener;
            return this;
        }

        public Options sdkBuildType(String buildType) {
            sdkBuildType = buildType;
            return this;
        }

        public Options sdkDisplayName(String sdkDisplayName) {
            this.sdkDisplayName = sdkDisplayName;
            return this;
        }

        public Options sdkProgramName(String programName) {
            this.sdkProgramName = programName;
            return this;
        }

        public Options sdkVersion(String sdkVersion) {
            this.sdkVersion = sdkVersion;
            return this;
        }

        public Options startInAnim(int startInAnim) {
            this.startInAnim = startInAnim;
            return this;
        }

        public Options startOutAnim(int startOutAnim) {
            this.startOutAnim = startOutAnim;
            return this;
        }

        public Options theme(int theme) {
            themeId = theme;
            return this;
        }

        /**
         * Prints the stored mainDir field rather than calling mainDir(), so it shows null before
         * the directory is resolved. It does call userAgent(), which means init's log line goes to
         * Headers.
         */
        @Override
        public String toString() {
            return "Options{"
                    + "appContext=" + sAppContext
                    + ", appId='" + appId + "'"
                    + ", authority='" + authority + "'"
                    + ", sdkName='" + sdkProgramName + "'"
                    + ", sdkVersion='" + sdkVersion + "'"
                    + ", sdkBuildType='" + sdkBuildType + "'"
                    + ", mainDir='" + mainDir + "'"
                    + ", userAgent='" + userAgent() + "'"
                    + ", uploadCrash=" + uploadCrash
                    + ", ignoreSslError=" + ignoreSslError
                    + ", debuggable=" + debuggable
                    + "}";
        }

        public Options uploadCrash(boolean uploadCrash) {
            this.uploadCrash = uploadCrash;
            return this;
        }

        /**
         * Appends to userAgents, so repeated calls accumulate. The no-argument userAgent() does
         * not read this list; it returns Headers.userAgent().
         */
        public Options userAgent(UserAgent userAgent) {
            userAgents.add(userAgent);
            return this;
        }

        public String userAgent() {
            return Headers.userAgent();
        }
    }

    /**
     * Chainable holder of name, id and state, all starting as empty strings rather than null.
     */
    public static class She {
        public String name = "";
        public String id = "";
        public String state = "";

        @Override
        public String toString() {
            return "She{"
                    + "name='" + name + "'"
                    + ", id='" + id + "'"
                    + ", state='" + state + "'"
                    + "}";
        }

        public She id(String id) {
            this.id = id;
            return this;
        }

        public She name(String name) {
            this.name = name;
            return this;
        }

        public She state(String state) {
            this.state = state;
            return this;
        }
    }

    /**
     * Supplies the current user's id, name and state to user(); it is installed through withUser.
     */
    public interface UserContainer {
        String id();

        String name();

        String state();
    }
}
