/*
 * Creates objects through reflection using the first declared constructor, with accessibility
 * forced so private constructors work too. It returns null on the reflection errors it catches.
 */
package cn.m4399.operate.support;

import android.text.TextUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class Reflect {
    public static <T> T newInstance(final Class<? extends T> clazz) {
        T t = null;
        if (clazz != null) {
            try {
                // newInstance() is called with no arguments, so the first entry of
                // getDeclaredConstructors() must take none; that array has no guaranteed order.
                Constructor ctor = clazz.getDeclaredConstructors()[0];
                ctor.setAccessible(true);
                t = clazz.cast(ctor.newInstance());
            } catch (InstantiationException | IllegalAccessException
                    | InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return t;
    }

    public static <T> T newInstance(final String name, final Class<? extends T> clazz) {
        T t = null;
        try {
            // A null or empty name returns null without loading anything; otherwise the class is
            // loaded by name and the new object is cast to clazz.
            if (TextUtils.isEmpty(name)) {
                return null;
            }
            Constructor ctor = Class.forName(name).getDeclaredConstructors()[0];
            ctor.setAccessible(true);
            t = clazz.cast(ctor.newInstance());
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException
                | InvocationTargetException e) {
            e.printStackTrace();
        }
        return t;
    }
}
