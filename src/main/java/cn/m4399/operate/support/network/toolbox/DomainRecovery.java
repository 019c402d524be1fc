/*
 * Keeps groups of interchangeable hosts, counts failing reports against the host each group is
 * using, and moves the group to its next host after three of them; lookup then rewrites URLs to
 * the host in use. register must run first. It loads a properties file of rotated hosts and their
 * restore times, builds one DomainCycle per group, and maps each host to its group and position. A
 * rotated group returns to its first host in one of two ways: with a check API, after that API
 * succeeds on an hourly main-thread timer; without one, when lookup finds the restore time has
 * passed. Rotations and extensions are written to the file, so a switch survives restarts until
 * its restore time.
 */
package cn.m4399.operate.support.network.toolbox;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Prediction;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.Response;
import cn.m4399.operate.support.persist.SdkFileIO;
import cn.m4399.operate.support.persist.SdkProperties;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The class is to recover broken domain.
 */
public class DomainRecovery {
    /**
     * Number of counted failing reports after which a host is treated as broken and its group
     * rotates.
     */
    private static final int THRESHOLD_BROKEN_DEFAULT = 3;
    private static final int HTTP_BAD_REQUEST = 400;
    /**
     * reportWebView counts only codes strictly below this, so -13 is counted and -12 or -2 are
     * not.
     */
    private static final int WEBVIEW_ERROR_BAD_URL = -12;
    /**
     * One hour, 3,600,000 ms; used both as the check delay and as the persisted restore time
     * offset.
     */
    static final long TIME_RESTORE_MS = 60 * 60 * 1000L;
    static final String RECOVERY_RECORD_PROPS = "recovery_record.properties";

    /**
     * Held by RecoveryRecord.retain and restore while they remove entries and save the file.
     */
    private final ReentrantLock lock = new ReentrantLock(true);

    /**
     * Runnables posted here run on the main thread; restoreDelay uses it to schedule and cancel
     * checks.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Filled by register; a host listed in more than one place keeps only the last position put.
     */
    private final Map<String, Index> domainIndexes = new ConcurrentHashMap<>();
    /**
     * One cycle per registered group, in the order given; null until register, which notReady
     * checks.
     */
    DomainCycle[] domainCycles;
    private RecoveryRecord recoveryRecord;
    private Listener recoveryListener;

    private boolean notReady() {
        return this.domainCycles == null || this.recoveryRecord == null;
    }

    private void printf(String format, Object... args) {
        AlLog.v(format, args);
    }

    /**
     * Ignores the report when not registered, when there is no network, when no host can be taken
     * from the url, or when test rejects the status. Each counted report adds one failure to the
     * host in use, and the third rotates the group and tells the listener.
     */
    private void report(String url, int errorStatus, Prediction<Integer> test) {
        if (notReady()) {
            printf("[DomainRecovery] Domain Recovery not ready\n");
            return;
        }

        if (Device.noAvailableNetwork()) {
            printf("[DomainRecovery] No available net work\n");
            return;
        }

        String domain = getDomain(url);
        if (domain != null && test.test(errorStatus)) {
            Index index = findDomainIndex(domain);
            if (index != null) {
                DomainCycle cycle = this.domainCycles[index.cycleIndex];
                // Reports for a host the group has already moved away from are dropped, so late
                // failures from the old host can't push the new one toward rotation.
                if (cycle.usingY != index.domainIndex) {
                    printf("[DomainRecovery] domain '%s' not using now, so ignore reporting\n", url);
                    return;
                }

                Domain usingDomain = cycle.get(index.domainIndex);
                usingDomain.addBkCount();
                printf("[DomainRecovery] report url: %s(%s), %d\n", url, domain, errorStatus);
                // Example: three 500 responses for the first host make bkCount reach 3, so
                // doRotate moves to position 1, resets the old count and the listener gets both
                // hosts.
                if (usingDomain.hasBroken()) {
                    Domain afterBreak = cycle.doRotate();
                    this.recoveryListener.onChanged(domain, afterBreak.value);
                }
            }
        }
    }

    Index findDomainIndex(String domain) {
        return this.domainIndexes.get(domain);
    }

    String getDomain(String url) {
        try {
            if (url.startsWith("http") || url.startsWith("https")) {
                return new URL(url).getHost();
            } else if (url.contains(".")) {
                return url;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * To adapting to domain recovery.
     *
     * @param url The origin url
     * @return Return the url with usable domain
     */
    public String lookup(String url) {
        if (notReady()) {
            printf("[DomainRecovery] Domain Recovery not ready\n");
            return url;
        }

        final String domain = getDomain(url);
        if (domain == null) {
            printf("[DomainRecovery] unable to get host in url '%s'\n", url);
            return url;
        }

        Index index = findDomainIndex(domain);
        if (index != null) {
            DomainCycle cycle = this.domainCycles[index.cycleIndex];
            // Taken before restoreIfNeed so the record entry removed is the host that was in use,
            // not the primary it is reset to.
            Domain using = cycle.getUsing();

            // Only groups without a check API whose restore time has passed are reset here.
            if (cycle.restoreIfNeed()) {
                this.recoveryRecord.restore(using.value);
                printf("[DomainRecovery] restore domain directly: %s(%s)\n", using.value, url);
            }

            // Read again because restoreIfNeed may have moved the group back to position 0.
            final String usingDomain = cycle.getUsing().value;
            if (!usingDomain.equals(domain)) {
                String replaced = url.replace(domain, usingDomain);
                printf("[DomainRecovery] lookup url '%s', and get '%s'\n", url, replaced);
                return replaced;
            }
        }
        return url;
    }

    /**
     * Inject the domains which need recovery. If a cycles group not registered
     * in this method, those domains can't recovery when broken.
     *
     * @param domains    The group of cycles which allow recovering when broken.
     * @param checkApis  The group APIs to check availability of primary domain
     *                   after 3600 seconds, or {@code null} if no algorithm need.
     *                   The APIs should has the same index with {@code domains}
     * @param dataDir    Where recovery record be recorded.
     * @param kvListener Called back when a new domain found :)
     */
    public void register(String[][] domains, String[] checkApis, String dataDir, Listener kvListener) {
        recoveryListener = kvListener;
        File recordFile = new File(dataDir, RECOVERY_RECORD_PROPS);
        // The file is created if absent so RecoveryRecord can load it and later writes are kept.
        SdkFileIO.touchIfNeed(recordFile);
        this.recoveryRecord = new RecoveryRecord(recordFile.getAbsolutePath());

        int size = domains.length;
        this.domainCycles = new DomainCycle[size];
        // Expired entries are dropped from the file here; the rest tell each new cycle which host
        // to resume with and until when.
        Map<String, Long> restored = this.recoveryRecord.retain();
        for (int i = 0; i < size; i++) {
            String[] domainCycle = domains[i];
            // Groups past the end of checkApis get no check API, so they fall back to the
            // time-based reset in lookup.
            String checkApi = checkApis.length > i ? checkApis[i] : null;
            this.domainCycles[i] = new DomainCycle(domainCycle, checkApi, restored);
            for (int j = 0; j < domainCycle.length; j++) {
                this.domainIndexes.put(domainCycle[j], new Index(i, j));
            }
        }
        printf("[DomainRecovery] domain registered: %s\n", domainIndexes);
    }

    /**
     * Domain broken if HTTP status code equals or great than 400.
     */
    public void reportHttp(String url, int status) {
        // Any status of 400 or more counts, e.g. 404 or 503; 302 does not.
        report(url, status, new Prediction<Integer>() {
            @Override
            public boolean test(Integer integer) {
                return integer >= HTTP_BAD_REQUEST;
            }
        });
    }

    /**
     * Domain broken if WebView status code less than -12.
     */
    public void reportWebView(String url, int error) {
        report(url, error, new Prediction<Integer>() {
            @Override
            public boolean test(Integer integer) {
                return integer < WEBVIEW_ERROR_BAD_URL;
            }
        });
    }

    /**
     * Persists host to restore time (epoch ms as a string). If the file was not accessible at
     * construction, properties stays null and every read and write here is skipped.
     */
    class RecoveryRecord {
        private final String propPath;
        Properties properties;

        public RecoveryRecord(String propPath) {
            this.propPath = propPath;
            File file = new File(propPath);
            if (SdkFileIO.accessible(file)) {
                this.properties = SdkProperties.load(file);
            }
        }

        private boolean ready() {
            return this.properties != null;
        }

        /**
         * Sets or replaces the restore time of one host and rewrites the whole file.
         */
        void extend(String domain, long restoreAt) {
            if (ready()) {
                properties.put(domain, String.valueOf(restoreAt));
                SdkProperties.store(new File(propPath), properties);
            }
        }

        /**
         * Swaps the rotated-away host's entry for the new host's, so the file holds the host in
         * use for the group.
         */
        void rotate(String oldDomain, String newDomain, long restoreAt) {
            if (ready()) {
                properties.remove(oldDomain);
                properties.put(newDomain, String.valueOf(restoreAt));
                SdkProperties.store(new File(propPath), properties);
            }
        }

        /**
         * Returns the entries whose restore time is still ahead; entries already due are removed
         * from the file via restore, and values that don't parse as a long are skipped and left in
         * place.
         */
        public Map<String, Long> retain() {
            ConcurrentHashMap<String, Long> retained = new ConcurrentHashMap<>();
            if (!ready()) return retained;

            lock.lock();
            try {
                // Iterate over a copy, restore() removes entries from the properties.
                Iterator<Object> iterator = new ArrayList<>(properties.keySet()).iterator();
                while (iterator.hasNext()) {
                    Object key = iterator.next();
                    String timestamp = (String) properties.get(key);
                    if (timestamp != null) {
                        try {
                            long restoreAt = Long.parseLong(timestamp);
                            // Example: a saved time one minute in the past is removed; one 20
                            // minutes ahead is returned and resumed by its cycle.
                            if (restoreAt < System.currentTimeMillis()) {
                                restore(key);
                            } else {
                                retained.put((String) key, restoreAt);
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }

                    }
                }
            } finally {
                lock.unlock();
            }
            return retained;
        }

        /**
         * Removes one host's entry and rewrites the file under the shared lock.
         */
        public void restore(Object domain) {
            if (ready()) {
                lock.lock();
                try {
                    this.properties.remove(domain);
                    SdkProperties.store(new File(propPath), properties);
                } finally {
                    lock.unlock();
                }
            }
        }
    }

    /**
     * Record the cycles group of domains, find the next domain when current
     * domain broken.
     * <p></p>
     * Make previously better domain use at some time again.
     */
    class DomainCycle {

        /**
         * Delay before a rotated group is checked or reset, equal to TIME_RESTORE_MS.
         */
        final long RESTORE_DELAY = TIME_RESTORE_MS;
        private final Domain[] domains;
        private final String checkApi;
        /**
         * Position of the host in use; 0 is the primary, and the checks only run while this is not
         * 0.
         */
        int usingY = 0;
        /**
         * Long.MAX_VALUE means no reset is due, so restoreIfNeed never fires for that value.
         */
        long restoreAt = Long.MAX_VALUE;

        /**
         * The pending check, kept so a new schedule or doRestore can cancel it from the main
         * handler.
         */
        private Runnable runnable;
        boolean failureMocked = false;

        public DomainCycle(String[] cycle, String checkApi, Map<String, Long> restoreList) {
            int size = cycle.length;
            this.domains = new Domain[size];
            this.checkApi = checkApi;

            Set<String> restore = restoreList.keySet();

            // Make the optimum domain after period, that's same as to fallback
            // to the primary domain if not the first.
            // NOTE: Don't check the primary domain's availability.
            for (int i = 0; i < size; i++) {
                String domain = cycle[i];
                domains[i] = new Domain(domain);
                // The primary is never resumed from the record; if several saved hosts belong to
                // one group, the last of them in array order becomes the one in use.
                if (i == 0 || !restore.contains(domain)) continue;

                usingY = i;
                Long expired = restoreList.get(domain);
                if (expired != null) {
                    restoreAt = expired;
                    // Schedules the check for the time left, e.g. a saved time 20 minutes ahead
                    // gives a 20-minute delay.
                    restoreDelay(restoreAt - System.currentTimeMillis());
                } else {
                    restoreAt = System.currentTimeMillis() + RESTORE_DELAY;
                    restoreDelay(RESTORE_DELAY);

                    recoveryRecord.extend(domain, restoreAt);
                }
            }
        }

        /**
         * Puts the group back on its primary, clears the due time and cancels any queued
         * main-thread check.
         */
        private void doRestore() {
            usingY = 0;
            restoreAt = Long.MAX_VALUE;
            if (runnable != null) {
                mainHandler.removeCallbacks(runnable);
                runnable = null;
            }
        }

        /**
         * Resets the old host's count and advances with wraparound, e.g. at position 2 of three
         * hosts the next is 0; then sets the restore time an hour ahead, saves it and schedules
         * the check.
         */
        Domain doRotate() {
            Domain old = domains[usingY];
            old.renewBk();
            Domain using = domains[usingY = (usingY + 1) % domains.length];

            restoreAt = System.currentTimeMillis() + TIME_RESTORE_MS;
            recoveryRecord.rotate(old.value, using.value, restoreAt);
            restoreDelay(RESTORE_DELAY);
            printf("[DomainRecovery] domain changed '%s' -> '%s'\n", old.value, using.value);
            return using;
        }

        Domain get(int i) {
            return this.domains[i];
        }

        Domain getUsing() {
            return this.domains[usingY];
        }

        /**
         * Does nothing without a check API or while on the primary. Otherwise it replaces any
         * pending check; when it runs, a successful call to the check API resets the group, and a
         * failed one pushes the restore time another hour, saves it and schedules itself again, so
         * checks repeat hourly until one succeeds.
         */
        void restoreDelay(long duration) {
            if (TextUtils.isEmpty(checkApi) || usingY == 0) return;

            printf("[DomainCycle] restore domain automatically after %d, checkApi: %s, usingY: %d\n",
                    duration, checkApi, usingY);
            if (runnable != null) mainHandler.removeCallbacks(runnable);
            runnable = new Runnable() {
                private void doExtend() {
                    String usingDomain = getUsing().value;
                    restoreAt = System.currentTimeMillis() + TIME_RESTORE_MS;
                    recoveryRecord.extend(usingDomain, restoreAt);
                    printf("[DomainCycle] extend domain %s to %s\n", usingDomain, restoreAt);
                    restoreDelay(RESTORE_DELAY);
                }

                @Override
                public void run() {
                    final String prev = getUsing().value;

                    // Check the availability of the primary domain after the delay.
                    printf("[DomainCycle] check primary domain use %s\n", checkApi);
                    Request.get().api(checkApi).recoverable(false).execute(new AlListener<Response>() {
                        @Override
                        public void onFinished(AlResult<Response> response) {
                            if (response.success()) {
                                doRestore();
                                printf("[DomainCycle] restored '%s'->'%s' after check", prev, getUsing().value);
                            } else {
                                // Delay restoring delay for next time restoring.
                                doExtend();
                            }
                        }
                    });
                }
            };

            mainHandler.postDelayed(runnable, duration);
        }

        /**
         * Checks the primary domain with a plain URLConnection on a scheduled executor.
         */
        void restoreDelayJava(long duration) {
            if (TextUtils.isEmpty(checkApi) || usingY == 0) return;

            printf("[DomainCycle java] restore domain automatically after %d(s), checkApi: %s, usingY: %d\n",
                    duration, checkApi, usingY);
            runnable = new Runnable() {
                private void doExtend() {
                    String usingDomain = getUsing().value;
                    restoreAt = System.currentTimeMillis() + TIME_RESTORE_MS;
                    printf("[DomainCycle java] extend domain %s to %s\n", usingDomain, restoreAt);
                    recoveryRecord.extend(usingDomain, restoreAt);
                    restoreDelayJava(RESTORE_DELAY);
                }

                @Override
                public void run() {
                    String prev = getUsing().value;

                    // Check the availability of the primary domain after RESTORE_DELAY time.
                    printf("[DomainCycle java] check primary domain use %s\n", checkApi);
                    try {
                        URL realUrl = new URL(checkApi);
                        // 打开和URL之间的连接
                        URLConnection connection = realUrl.openConnection();
                        // 设置通用的请求属性
                        connection.setRequestProperty("accept", "*/*");
                        connection.setRequestProperty("connection", "Keep-Alive");
                        connection.setRequestProperty("user-agent",
                                "Mozilla/9.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        // 建立实际的连接
                        connection.connect();

                        InputStream in = connection.getInputStream();
                        byte[] buffer = new byte[in.available()];

                        if (!failureMocked) {
                            failureMocked = true;
                        } else if (in.read(buffer) != 0) {
                            doRestore();
                            printf("[DomainCycle java] restored '%s'->'%s' after check", prev, getUsing().value);
                            return;
                        }
                        // Delay restoring delay for next time restoring.
                        doExtend();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            Executors.newSingleThreadScheduledExecutor().schedule(runnable, duration, TimeUnit.MILLISECONDS);
        }

        /**
         * Only for groups without a check API: returns true and resets the group once the restore
         * time has passed, e.g. restoreAt ten seconds in the past; otherwise returns false and
         * changes nothing.
         */
        boolean restoreIfNeed() {
            if (this.restoreAt >= System.currentTimeMillis() || !TextUtils.isEmpty(checkApi)) {
                return false;
            }

            doRestore();
            return true;
        }

        @Override
        public String toString() {
            return "DomainCycle{" +
                    "domains=" + Arrays.toString(domains) +
                    ", usingIndex=" + usingY +
                    ", restoreAt=" + restoreAt +
                    '}';
        }
    }

    /**
     * One host plus the number of failing reports counted against it since it was last rotated
     * away from.
     */
    static class Domain {
        final String value;
        final int bkThreshold;
        int bkCount;

        Domain(String domain) {
            this.value = domain;
            this.bkThreshold = THRESHOLD_BROKEN_DEFAULT;
            this.bkCount = 0;
        }

        void addBkCount() {
            ++this.bkCount;
            System.out.printf("Domain broken: %s, %d\n", value, bkCount);
        }

        boolean hasBroken() {
            return this.bkCount >= this.bkThreshold;
        }

        void renewBk() {
            this.bkCount = 0;
        }

        @Override
        public String toString() {
            return "[" +
                    value + '\'' +
                    ", bkThreshold=" + bkThreshold +
                    ", bkCount=" + bkCount +
                    ']';
        }
    }

    /**
     * Group position (into domainCycles) and host position (into that group's domains) of a
     * registered host.
     */
    static class Index {
        int cycleIndex;
        int domainIndex;

        public Index(int i, int j) {
            this.cycleIndex = i;
            this.domainIndex = j;
        }

        @Override
        public String toString() {
            return "Index{" +
                    "i=" + cycleIndex +
                    ", j=" + domainIndex +
                    '}';
        }
    }

    /**
     * Called by report with the reported host and the host the group now uses, each time a group
     * rotates.
     */
    public interface Listener {
        /**
         * Called when the using domain has been rotated.
         *
         * @param oldOne Previous domain
         * @param newOne New one
         */
        void onChanged(String oldOne, String newOne);
    }
}
