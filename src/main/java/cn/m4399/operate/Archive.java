/*
 * An immutable value for one archive slot; every field is final and is set once by the
 * constructor.
 */
package cn.m4399.operate;

/**
 * One cloud archive slot of the user.
 */
public class Archive {
    /**
     * The slot index.
     */
    public final int index;
    public final String title;
    /**
     * The last update time, as the server sent it.
     */
    public final int updateTime;
    /**
     * The archived content; null in a listing, which carries no content.
     */
    public final String data;

    /**
     * Stores the arguments as given, with no checks, so a null title or data stays null.
     */
    public Archive(int index, String title, int updateTime, String data) {
        this.index = index;
        this.title = title;
        this.updateTime = updateTime;
        this.data = data;
    }
}
