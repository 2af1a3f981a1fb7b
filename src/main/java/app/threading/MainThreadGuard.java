/*
 * Holds a lock object; syncBarrier blocks the caller until any thread currently holding that lock
 * lets go.
 */
package app.threading;

import android.os.Handler;
import android.os.Looper;

import messaging.MessageCallback;

public final class MainThreadGuard {
    public static MainThreadGuard instance;
    public final Object lock;

    public MainThreadGuard() {
        lock = new Object();
        new Handler(Looper.getMainLooper(), new MessageCallback(1, this));
    }

    public void syncBarrier() {
        synchronized (lock) {
            // Only acquires and releases the lock
        }
    }

    /**
     * Shares a caller-supplied lock and, unlike the no-arg constructor, creates no main-looper
     * handler.
     */
    public MainThreadGuard(Object lock) {
        this.lock = lock;
    }
}
