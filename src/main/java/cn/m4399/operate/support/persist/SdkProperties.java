/*
 * Keeps key/value settings in a .properties file under the SDK's main directory, with keys and
 * values encrypted through SdkPreference's helpers. fromUnit creates the file if needed and loads
 * it into memory. put and get work on that in-memory copy, and only apply writes it back,
 * replacing the file's contents. If the file can't be created or later disappears, writes are
 * dropped and reads return the default.
 */
package cn.m4399.operate.support.persist;

import android.text.TextUtils;

import cn.m4399.operate.support.AlContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class SdkProperties {
    private static final String EXT = ".properties";
    private String propsPath;
    private Properties props;

    private SdkProperties() {
    }

    public static SdkProperties fromUnit(String unitName) {
        SdkProperties inst = new SdkProperties();
        // Adds the extension only when it is missing, e.g. "cfg" becomes "cfg.properties"; a null
        // unitName throws here.
        if (!unitName.endsWith(EXT)) unitName = unitName.concat(EXT);
        File unitFile = new File(AlContext.options().mainDir(), unitName);
        // When the file can't be created, props and propsPath stay null and the instance is never
        // ready.
        if (SdkFileIO.touchIfNeed(unitFile)) {
            inst.props = load(unitFile);
            inst.propsPath = unitFile.getAbsolutePath();
        }
        return inst;
    }

    private boolean isReady() {
        // Checks the file on disk on every call, so deleting it after loading disables both reads
        // and writes.
        return (props != null && !TextUtils.isEmpty(propsPath)
                && new File(propsPath).exists());
    }

    public SdkProperties put(String key, Object value) {
        if (isReady())
            props.put(SdkPreference.encrypt(key), SdkPreference.encrypt(String.valueOf(value)));
        return this;
    }

    public Boolean get(String key, Boolean def) {
        if (isReady() && props.containsKey(SdkPreference.encrypt(key))) {
            // parseBoolean yields true only for "true" in any letter case; any other stored text
            // gives false, not def.
            return Boolean.parseBoolean(SdkPreference.decrypt(props.getProperty(SdkPreference.encrypt(key))));
        }
        return def;
    }

    public Float get(String key, Float def) {
        if (isReady() && props.containsKey(SdkPreference.encrypt(key))) {
            String val = SdkPreference.decrypt(props.getProperty(SdkPreference.encrypt(key)));
            try {
                // Stored text that doesn't parse falls back to def.
                return Float.parseFloat(val);
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    public Integer get(String key, Integer def) {
        if (isReady() && props.containsKey(SdkPreference.encrypt(key))) {
            String val = SdkPreference.decrypt(props.getProperty(SdkPreference.encrypt(key)));
            try {
                return Integer.parseInt(val);
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    public Long get(String key, Long def) {
        if (isReady() && props.containsKey(SdkPreference.encrypt(key))) {
            String val = SdkPreference.decrypt(props.getProperty(SdkPreference.encrypt(key)));
            try {
                return Long.parseLong(val);
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    public String get(String key, String def) {
        if (isReady() && props.containsKey(SdkPreference.encrypt(key))) {
            return SdkPreference.decrypt(props.getProperty(SdkPreference.encrypt(key)));
        }
        return def;
    }

    public void apply() {
        if (isReady()) {
            File file = new File(propsPath);
            // Writes the whole in-memory set, including any entries loaded when the instance was
            // created.
            if (SdkFileIO.touchIfNeed(file))
                store(file, props);
        }
    }

    public static Properties load(File fp) {
        Properties props = new Properties();
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(fp);
            // A failed load is printed and leaves props empty or partly filled, never null.
            props.load(fis);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return props;
    }

    public static void store(File fp, Properties props) {
        FileOutputStream fos = null;

        try {
            // Nothing is written if the file has vanished; Properties.store also writes a
            // timestamp comment line.
            if (fp.exists()) {
                fos = new FileOutputStream(fp);
                props.store(fos, "");
                fos.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
