/*
 * Watches lifecycle callbacks for one activity. Once that activity has been destroyed without a
 * later start, the pause of a matching activity posts a DispatchRunnable at the front of the main
 * handler queue. onActivityStarted and onActivityDestroyed set the started and destroyed flags.
 * onActivityPaused reads them together with pendingToken, which is set outside this class, and
 * fires at most once, guarded by resumeHandled.
 */
package app.compat;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import tasks.DispatchRunnable;

public final class ActivityWatcher implements Application.ActivityLifecycleCallbacks {
    /**
     * Kept apart from activity because onActivityDestroyed nulls that field, yet the pause check
     * still needs the hash.
     */
    public final int activityHash;
    public Activity activity;
    public Object pendingToken;
    public boolean started = false;
    public boolean destroyed = false;
    public boolean resumeHandled = false;

    public ActivityWatcher(Activity activity) {
        this.activity = activity;
        this.activityHash = activity.hashCode();
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public final void onActivityStarted(Activity activity) {
        if (this.activity == activity) {
            this.started = true;
        }
    }

    @Override
    public final void onActivityResumed(Activity activity) {}

    @Override
    public final void onActivityPaused(Activity activity) {
        // Proceeds only when destroyed is true and both started and resumeHandled are false.
        // Callbacks for every other activity also reach here, so the token and hash checks pick
        // out the right one.
        if (!destroyed || resumeHandled || started) {
            return;
        }

        try {
            Object token = ActivityInternals.tokenField.get(activity);
            if (this.pendingToken != token) {
                return;
            }

            if (activity.hashCode() == this.activityHash) {
                ActivityInternals.mainHandler.postAtFrontOfQueue(new DispatchRunnable(ActivityInternals.threadField.get(activity), 5, token));
                this.resumeHandled = true;
                this.pendingToken = null;
            }
        } catch (Throwable e) {
            // Failures here are ignored
        }
    }

    @Override
    public final void onActivityStopped(Activity activity) {}

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public final void onActivityDestroyed(Activity destroyedActivity) {
        if (this.activity == destroyedActivity) {
            this.activity = null;
            this.destroyed = true;
        }
    }
}
