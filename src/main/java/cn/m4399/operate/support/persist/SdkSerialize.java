package cn.m4399.operate.support.persist;

import android.util.Base64;

import cn.m4399.operate.support.Reflect;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;

/**
 * Keeps one saved object per class, keyed by the class name. Serializing another object of the
 * same class overwrites it.
 */
public class SdkSerialize {
    private static String toPrefKey(Class<?> clazz) {
        // "a.b.C" becomes "a_b_C".
        return clazz.getName().replaceAll("\\.", "_");
    }

    /**
     * Serialize the passed object to preference.
     *
     * @param object the object is going to be saved
     */
    public static void serialize(Serializable object) {
        ObjectOutputStream out;
        ByteArrayOutputStream bos;
        try {
            bos = new ByteArrayOutputStream();
            out = new ObjectOutputStream(bos);
            out.writeObject(object);
            // Closing flushes the object stream into bos before its bytes are taken.
            out.close();

            String key = toPrefKey(object.getClass());
            // URL-safe base64 without line breaks; decoding must use the same flags.
            String value = new String(Base64.encode(bos.toByteArray(), Base64.NO_WRAP | Base64.URL_SAFE));

            SdkPreference.instance().putString(key, value).apply();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deserialize the object from preference if it saved.
     *
     * @param clazz type of the object to deserialize
     * @param <T>   type of the object to deserialize
     * @return object if it saved, or the new instance
     */
    @SuppressWarnings("unchecked")
    public static <T extends Serializable> T deserialize(Class<T> clazz) {
        // Built up front by Reflect.newInstance and returned when nothing is saved or decoding
        // fails.
        T fallback = Reflect.newInstance(clazz);
        try {
            String key = toPrefKey(clazz);
            String value = SdkPreference.instance().getString(key, "");
            // The "" default stands for a missing key.
            if (value == null || value.length() == 0) return fallback;

            byte[] bytes = Base64.decode(value.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            ObjectInputStream in = new ObjectInputStream(bais);
            bais.close();
            in.close();

            // A saved object of another type makes cast throw ClassCastException, which is not
            // caught here.
            return clazz.cast(in.readObject()); // Un-serialize this object
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }

        return fallback;
    }

    /**
     * Clear the saved object from preference.
     *
     * @param clazz type of the object going to be cleared
     */
    @SuppressWarnings("unchecked")
    public static void clear(Class<? extends Serializable> clazz) {
        // Only the key is removed, and apply() commits it.
        SdkPreference.instance().remove(toPrefKey(clazz)).apply();
    }
}
