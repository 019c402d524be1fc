/*
 * Produces a device identifier created and checked entirely on the device. The identifier is a
 * 48-character body followed by a 14-character signature. provide caches it in memory. If the
 * memory copy is empty, provide reads it through UDIDPersistenceDelegation, which keeps it both in
 * a shared preference and in several files on external storage and restores whichever copy is
 * missing or invalid from the other. A new identifier is generated only when neither store holds a
 * valid one.
 */
package cn.m4399.operate.provider;

import util.OperateUtils;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.persist.SdkFileIO;
import cn.m4399.operate.support.persist.SdkPreference;
import cn.m4399.operate.support.security.Sign;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * Generating UDID with ONLY local data.
 */
class LocalUdidProvider {
    private final UDIDPersistenceDelegation mUDIDPersistenceDelegation;
    private String mUdid = "";

    LocalUdidProvider() {
        mUDIDPersistenceDelegation = new UDIDPersistenceDelegation();
    }

    /**
     * Synchronized so that concurrent callers cannot each generate and store a different
     * identifier. The lookup order is the memory copy, then the stores, then generation, so the
     * result is never empty.
     */
    synchronized String provide() {
        if (!TextUtils.isEmpty(mUdid)) {
            return mUdid;
        }

        // Try to get from cache
        if (!TextUtils.isEmpty(mUdid = mUDIDPersistenceDelegation.get())) {
            return mUdid;
        }

        // If cache is empty, regenerate and save
        mUDIDPersistenceDelegation.set(mUdid = UDIDGenerator.generate());
        return mUdid;
    }

    /**
     * Body length 48 = a 14-digit timestamp + an MD5 part + the suffix "00". check accepts only a
     * 62-character string (48 + 14) whose last 14 characters equal the signature of the first 48.
     */
    private static class UDIDGenerator {
        private static final String UDID_SIGN_KEY = "UDID_SIGN_SALT";
        private static final int UDID_BODY_LEN = 48;
        private static final int UDID_SIGN_LEN = 14;
        private static final int UDID_LEN = UDID_BODY_LEN + UDID_SIGN_LEN;

        /**
         * Generate UDID(Unique Device Identity Document) as identity of the device.
         *
         * @return a UDID string
         */
        public static String generate() {
            // UDID body part.
            String body = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())
                    + Sign.md5(UUID.randomUUID().toString())
                    + "00";

            return OperateUtils.withSign(body, sign(body));
        }

        /**
         * Check a UDID, e.g. one read from local storage.
         *
         * @param udid The UDID string to check.
         * @return true if the input {@code udid} is a valid UDID, otherwise false.
         */
        public static boolean check(String udid) {
            // Rejecting null and wrong lengths first keeps the substring calls below from
            // throwing.
            if (udid == null || udid.length() != UDID_LEN) {
                return false;
            }

            String body = udid.substring(0, UDID_BODY_LEN);
            String sign = udid.substring(UDID_BODY_LEN);

            // Just compare the signature on local.
            return sign.equals(sign(body));
        }

        /**
         * Algorithm: calculate the signature.
         *
         * @param token the content of udid, without signature
         * @return signature string used to validate udid
         */
        private static String sign(String token) {
            // Takes the first 14 characters of the MD5 of the salt constant followed by the token.
            return Sign.md5(UDID_SIGN_KEY + token).substring(0, UDID_SIGN_LEN);
        }
    }

    private interface UDIDPersistence {
        void delete();

        String get();

        void set(String udid);
    }

    /**
     * get returns "" for a missing or invalid stored value, so the delegation treats a corrupted
     * entry the same as a missing one.
     */
    private static class PreferenceUDIDPersistence implements UDIDPersistence {
        private static final String SHARED_PREFERENCES_KEY = "local_udid";

        @Override
        public void delete() {
            SdkPreference.rm(SHARED_PREFERENCES_KEY);
        }

        @Override
        public String get() {
            String udid = SdkPreference.get(SHARED_PREFERENCES_KEY, "");
            return UDIDGenerator.check(udid) ? udid : "";
        }

        @Override
        public void set(String udid) {
            SdkPreference.set(SHARED_PREFERENCES_KEY, udid);
        }
    }

    /**
     * Writes the identifier to an index file in each of six directories under the external storage
     * root, plus one file at the root. Every operation first checks the write permission: without
     * it, get returns "" and delete and set do nothing.
     */
    private static class ExternalStorageUDIDPersistence implements UDIDPersistence {
        // Index file kept in each of the directories below.
        private static final String EX_THUMB_INDEX = ".sys_idx0";
        private static final String[] EX_DIR_NAMES
                = new String[]{
                ".system_ext", ".system_process", "Download",
                "Music", "Video", "Picture"
        };
        private static final String EX_STORAGE_FILE_NAME = ".cn.m4399.udid.txt";

        private boolean checkExternalStoragePermission() {
            // On Android 6.0 higher, the permission should be checked at runtime.
            return ContextCompat.checkSelfPermission(AlContext.appContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        }

        /**
         * @return the external storage root dir, typically is `/sdcard/`
         */
        private File getExternalStorageDirectory() {
            return Environment.getExternalStorageDirectory();
        }

        /**
         * Directories are tried in array order, and the first index file that passes check wins.
         * An exception in one directory is logged in debug builds and the loop moves on.
         */
        private String readExternalStorageFiles() {
            String udid;
            File root = getExternalStorageDirectory();

            // Try to fetch udid from every dirs and files.
            for (String dir : EX_DIR_NAMES) {
                try {
                    File idx = new File(new File(root, dir), EX_THUMB_INDEX);
                    if (idx.exists()) {
                        udid = SdkFileIO.read(idx);
                        if (UDIDGenerator.check(udid)) {
                            return udid;
                        }
                    }
                } catch (Exception e) {
                    if (AlLog.debuggable()) {
                        AlLog.i(e.getMessage());
                    }
                }
            }
            return "";
        }

        /**
         * Each deletion is wrapped separately, so a failure on one file does not stop the rest
         * from being removed.
         */
        private void removeExternalStorageFiles() {
            File root = getExternalStorageDirectory();
            // Remove tmp index.
            for (String name : EX_DIR_NAMES) {
                try {
                    File idk = new File(new File(root, name), EX_THUMB_INDEX);
                    if (idk.exists()) {
                        idk.delete();
                    }
                } catch (Exception e) {
                    if (AlLog.debuggable()) {
                        AlLog.i(e.getMessage());
                    }
                }
            }
            // Remove udid file.
            try {
                File dat = new File(root, EX_STORAGE_FILE_NAME);
                if (dat.exists()) {
                    dat.delete();
                }
            } catch (Exception e) {
                if (AlLog.debuggable()) {
                    AlLog.i(e.getMessage());
                }
            }
        }

        /**
         * A missing directory is created with mkdir, which works here because the parent is the
         * storage root. A failed write in one directory does not stop the others.
         */
        private void writeExternalStorageFiles(String udid) {
            File root = getExternalStorageDirectory();

            // Write udid to every dirs and files.
            for (String dir : EX_DIR_NAMES) {
                try {
                    File d = new File(root, dir);
                    if (!d.exists()) {
                        d.mkdir();
                    }
                    SdkFileIO.write(new File(d, EX_THUMB_INDEX), udid);
                } catch (Exception e) {
                    if (AlLog.debuggable()) {
                        AlLog.i(e.getMessage());
                    }
                }
            }

            // Finally write to `${ROOT}/.cn.m4399.udid.txt`.
            try {
                SdkFileIO.write(new File(root, EX_STORAGE_FILE_NAME), udid);
            } catch (Exception e) {
                if (AlLog.debuggable()) {
                    AlLog.i(e.getMessage());
                }
            }
        }

        @Override
        public void delete() {
            if (checkExternalStoragePermission()) {
                removeExternalStorageFiles();
            }
        }

        @Override
        public String get() {
            if (checkExternalStoragePermission()) {
                return readExternalStorageFiles();
            }

            return "";
        }

        @Override
        public void set(String udid) {
            if (checkExternalStoragePermission()) {
                writeExternalStorageFiles(udid);
            }
        }
    }

    private static class UDIDPersistenceDelegation implements UDIDPersistence {
        private final ExternalStorageUDIDPersistence mExternalStorageUDIDPersistence;
        private final PreferenceUDIDPersistence mPreferenceUDIDPersistence;

        UDIDPersistenceDelegation() {
            mExternalStorageUDIDPersistence = new ExternalStorageUDIDPersistence();
            mPreferenceUDIDPersistence = new PreferenceUDIDPersistence();
        }

        @Override
        public void delete() {
            mExternalStorageUDIDPersistence.delete();
            mPreferenceUDIDPersistence.delete();
        }

        // Reads both stores and restores the valid UDID into whichever one lacks it.
        @Override
        public String get() {
            // The external copy takes priority over the preference. For example, if external
            // storage holds nothing valid but the preference does, the preference value is
            // returned and written to external storage. Each store's get already returns "" for
            // invalid data, so when both are empty nothing is written back and "" is returned.
            String exUdid = mExternalStorageUDIDPersistence.get();
            String spUuid = mPreferenceUDIDPersistence.get();

            String udid = UDIDGenerator.check(exUdid) ? exUdid
                    : (UDIDGenerator.check(spUuid) ? spUuid : "");

            // Sync cache to backups from valid one.
            if (!udid.equals(exUdid)) {
                mExternalStorageUDIDPersistence.set(udid);
            }
            if (!udid.equals(spUuid)) {
                mPreferenceUDIDPersistence.set(udid);
            }

            return udid;
        }

        @Override
        public void set(String udid) {
            // Everything is deleted before writing, so index files in directories where the new
            // write fails do not keep an older identifier.
            delete();
            mExternalStorageUDIDPersistence.set(udid);
            mPreferenceUDIDPersistence.set(udid);
        }
    }
}
