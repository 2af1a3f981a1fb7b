/*
 * Looks up two private Activity fields once, at class initialization, and makes them accessible;
 * the shared Handler posts to the main looper.
 */
package app.compat;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;

/**
 * Reflective handles on an activity's token and main thread for ActivityWatcher; a field the
 * platform hides stays null, and the watcher's catch then ignores it.
 */
final class ActivityInternals {
    static final Handler mainHandler = new Handler(Looper.getMainLooper());
    static final Field tokenField = field("mToken");
    static final Field threadField = field("mMainThread");

    private static Field field(String name) {
        try {
            Field field = Activity.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (Throwable e) {
            return null;
        }
    }
}
