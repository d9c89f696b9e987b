/*
 * After g sets authorization, the first h call registers lifecycle callbacks. On each resume, the
 * activity's window callback is wrapped in a proxy unless it already is one, and FeedViewCrawler
 * is told of the resume and schedules a scan. Each pause is passed on. The proxy forwards every
 * call to the original callback, rethrowing its unwrapped exceptions. First, on a lifted finger it
 * hit-tests children from the topmost down for the deepest shown view, and it hands every
 * dispatched key event to onBackKeyUp.
 */
package tracking;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

/**
 * Stand-in for the statistics SDK's entry point (the real SDK is outside code that cannot be had
 * here). g records whether the user authorised statistics; h starts them for the application: from
 * then on FeedViewCrawler follows each activity's resume and pause, the views the user taps and the
 * back key. Its records stay in EventReporter; nothing is uploaded.
 */
public final class v {
    static volatile boolean authorized;
    static volatile boolean started;

    private v() {}

    /** Records whether statistics are authorised. */
    public static void g(Context context, boolean authorized) {
        v.authorized = authorized;
    }

    /** Starts statistics for the application when they are authorised; later calls do nothing. */
    public static void h(Context context) {
        if (!authorized || started) {
            return;
        }
        started = true;
        Application app = (Application) context.getApplicationContext();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) {}
            public void onActivityStarted(Activity activity) {}
            public void onActivityResumed(Activity activity) {
                watchInput(activity);
                FeedViewCrawler crawler = FeedViewCrawler.getInstance();
                crawler.onActivityResumed(activity);
                crawler.scheduleActivityScan(activity);
            }
            public void onActivityPaused(Activity activity) {
                FeedViewCrawler.getInstance().onActivityPaused(activity);
            }
            public void onActivityStopped(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            public void onActivityDestroyed(Activity activity) {}
        });
    }

    /** Wraps the window's callback once, to see taps (the view under a lifted finger) and the back key. */
    private static void watchInput(final Activity activity) {
        final Window window = activity.getWindow();
        final Window.Callback original = window.getCallback();
        if (original == null || Proxy.isProxyClass(original.getClass())) {
            return;
        }
        window.setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
                new Class<?>[] {Window.Callback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("dispatchTouchEvent") && args[0] instanceof MotionEvent) {
                        MotionEvent event = (MotionEvent) args[0];
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            View target = viewAt(window.getDecorView(), (int) event.getRawX(), (int) event.getRawY());
                            if (target != null) FeedViewCrawler.getInstance().onViewSelected(target, activity);
                        }
                    } else if (method.getName().equals("dispatchKeyEvent") && args[0] instanceof KeyEvent) {
                        FeedViewCrawler.getInstance().onBackKeyUp((KeyEvent) args[0]);
                    }
                    try {
                        return method.invoke(original, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }));
    }

    /** The deepest shown view under the screen point. */
    private static View viewAt(View view, int x, int y) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        if (!view.isShown() || x < location[0] || y < location[1]
                || x >= location[0] + view.getWidth() || y >= location[1] + view.getHeight()) {
            return null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View hit = viewAt(group.getChildAt(i), x, y);
                if (hit != null) return hit;
            }
        }
        return view;
    }
}
