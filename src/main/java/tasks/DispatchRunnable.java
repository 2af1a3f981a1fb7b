/*
 * Holds a thread object, a kind and a token in final fields; run has an empty body, so running it
 * changes nothing.
 */
package tasks;

/**
 * The dispatch that ActivityWatcher posts for a destroyed activity's token. No job of this app
 * registers a watcher, so it only carries its values.
 */
public final class DispatchRunnable implements Runnable {
    public final Object thread;
    public final int kind;
    public final Object token;

    public DispatchRunnable(Object thread, int kind, Object token) {
        this.thread = thread;
        this.kind = kind;
        this.token = token;
    }

    @Override
    public void run() {
    }
}
