/*
 * Small file-system helpers that build paths under a root or external storage, create missing
 * folders and files, read and overwrite whole text files, delete files and widen permissions. Path
 * strings are built by join. The write and touch helpers go through touchIfNeed, which relies on
 * mkdirsIfNeed for parent folders. Errors are logged or printed and reported as false or null
 * rather than thrown.
 */
package cn.m4399.operate.support.persist;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.text.TextUtils;

import cn.m4399.operate.support.AlLog;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

public class SdkFileIO {
    private static final int BUFFER_SIZE_8K = 8192;

    public static File getSdcardDir(String... folders) {
        // Returns null when external storage is not mounted or the folder chain can't be created;
        // otherwise it returns the directory, e.g. folders ("a", "b") give <sdcard>/a/b.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File sdcard = Environment.getExternalStorageDirectory();

            File dir = new File(join(sdcard.getAbsolutePath(), folders));
            if (mkdirsIfNeed(dir)) return dir;
        }
        return null;
    }

    public static boolean mkdirs(String root, String... folders) {
        String dir = join(root, folders);
        return mkdirsIfNeed(dir);
    }

    public static boolean mkdirs(File father, String... folders) {
        return mkdirs(father.getAbsolutePath(), folders);
    }

    public static boolean mkdirsIfNeed(File fp) {
        if (fp != null) {
            // Returns true for any existing path, even a regular file; mkdirs creates every
            // missing ancestor.
            return fp.exists() || fp.mkdirs();
        }
        return false;
    }

    public static boolean mkdirsIfNeed(String destFolder) {
        // An empty or null path is rejected before a File is built.
        return !TextUtils.isEmpty(destFolder) && mkdirsIfNeed(new File(destFolder));
    }

    public static boolean accessible(File file) {
        return file != null && file.exists() && file.canRead();
    }

    public static boolean accessible(String filePath) {
        return accessible(new File(filePath));
    }

    /**
     * set a path to be readable
     */
    @SuppressLint("SetWorldReadable")
    public static void chmod(String path) {
        File parent = new File(path);
        // setReadable(true, false) and setExecutable(true, false) apply to all users, not only the
        // owner; their results are only logged.
        AlLog.v("Set file '%s' readable success? %s", path, parent.setReadable(true, false));

        //To be executable
        AlLog.v("Set file '%s' executable success? %s", path, parent.setExecutable(true, false));

        try {
            //give all the authorities to the dir
            String mode = "chmod 777" + path;
            // The shell command's outcome isn't checked; any exception from exec is printed and
            // swallowed.
            Runtime.getRuntime().exec(mode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean write(String filePath, String content) {
        return write(new File(filePath), content);
    }

    public static boolean write(File file, String content) {
        if (!touchIfNeed(file)) return false;

        BufferedWriter bw = null;
        boolean dumped = false;
        try {
            // FileWriter without append truncates, so content replaces whatever the file held.
            bw = new BufferedWriter(new FileWriter(file));
            bw.write(content);
            // dumped is set once the text is in the buffer; the actual flush happens in close,
            // whose errors are ignored.
            dumped = true;
        } catch (FileNotFoundException e) {
            AlLog.wtf("File '%s' to write not found", file.getAbsoluteFile());
        } catch (IOException e) {
            e.printStackTrace();
            AlLog.wtf("Read file error: %s", e.getMessage());
        } finally {
            close(bw);
        }

        return dumped;
    }

    public static String read(String filePath) {
        return read(new File(filePath));
    }

    public static String read(File file) {
        String content = null;

        // Returns null for a null or missing file, and whatever was read so far if reading fails
        // midway.
        if (file != null && file.exists()) {
            StringBuilder cache = new StringBuilder();

            FileInputStream fis = null;
            try {
                byte[] buffer = new byte[BUFFER_SIZE_8K];
                int length;
                fis = new FileInputStream(file);
                while ((length = fis.read(buffer)) != -1) {
                    // Each chunk is decoded with the platform default charset.
                    cache.append(new String(buffer, 0, length));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                    }
                }
            }

            content = cache.toString();
        }

        return content;
    }

    public static boolean touchIfNeed(String filePath, String... folders) {
        return touchIfNeed(new File(join(filePath, folders)));
    }

    public static boolean touchIfNeed(File dest) {
        if (dest != null) {
            // An existing path counts as success without checking whether it is a file.
            if (dest.exists()) return true;

            File parent = dest.getParentFile();
            if (!mkdirsIfNeed(parent))
                return false;

            try {
                // createNewFile returns false if the file appeared between the exists check and
                // this call.
                return dest.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                AlLog.wtf("Create file error: %s", e.getMessage());
                return false;
            }
        }
        return false;
    }

    public static void rm(File target) {
        if (target != null && target.exists()) {
            // File.delete fails for non-empty directories, in which case ret is false.
            boolean ret = target.delete();
            AlLog.wtf("Delete file '%s' success? %s", target.getAbsoluteFile(), ret);
        }
    }

    public static void rm(String target) {
        rm(new File(target));
    }

    public static String join(String root, String... folders) {
        // Appends each folder after the platform separator, e.g. join("/data", "x", "y") gives
        // "/data/x/y" on Android; a null root throws from the StringBuilder constructor.
        StringBuilder path = new StringBuilder(root);
        if (null != folders)
            for (String item : folders) {
                path.append(File.separator).append(item);
            }
        return path.toString();
    }

    private static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Throwable throwable) {
            }
        }
    }
}
