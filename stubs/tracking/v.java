package tracking;

import android.content.Context;

/**
 * Stand-in for the statistics SDK's entry point (the real SDK is outside code that cannot be had
 * here). g records whether the user authorised statistics; h starts them for the application.
 * Nothing is uploaded anywhere.
 */
public final class v {
    static volatile boolean authorized;
    static volatile boolean started;

    private v() {}

    /** Records whether statistics are authorised. */
    public static void g(Context context, boolean authorized) {
        v.authorized = authorized;
    }

    /** Starts statistics for the application when they are authorised. */
    public static void h(Context context) {
        if (!authorized || started) {
            return;
        }
        started = true;
    }
}
