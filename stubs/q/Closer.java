/*
 * Stand-in for the China Mobile one-key login SDK (not served by any registry): closes the auth
 * page as the user does, so the pending login hears the cancel code.
 */
package q;

/**
 * Does nothing until the helper singleton exists; otherwise it finishes the page and cancels any
 * waiting login.
 */
public final class Closer {
    private Closer() {
    }

    public static void closeAuthPage() {
        if (d.sInstance != null) {
            d.sInstance.cancel();
        }
    }
}
