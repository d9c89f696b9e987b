/*
 * Every call to show compares the calling thread's looper with the main looper. A caller on the
 * main thread gets its toast at once. Any other thread hands the same makeText call to a new
 * Handler on the main looper, so that toast appears only once the main thread reaches it.
 */
package top.evvivan.toapp

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

/**
 * Shows a toast from any thread: off the main thread it is posted to the main looper. The
 * application context is used, so a toast outlives the screen that asked for it.
 */
object ToastCompat {
    fun show(context: Context, text: CharSequence, duration: Int) {
        val appContext = context.applicationContext
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(appContext, text, duration).show()
        } else {
            Handler(Looper.getMainLooper()).post { Toast.makeText(appContext, text, duration).show() }
        }
    }
}
