/*
 * One loop of 100 steps, each advancing the main looper 100 ms and sleeping 100 ms for network
 * threads, gives about ten seconds of running. Counters remember what has already been printed, so
 * each event appears once.
 */
package com.lanbemex.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start, not a test: runs the app in its host, Robolectric, against the stand-in in
 * stubs/ (start that first). It launches SplashActivity, keeps the main looper and the network
 * going for a while, and prints each toast, each dialog's title and message, and each activity
 * that the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("start: SplashActivity");
        Robolectric.buildActivity(SplashActivity.class).setup();
        int toasts = 0;
        int dialogs = 0;
        for (int step = 0; step < 100; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Only the count is tracked, so several toasts within one step print just the latest
            // text.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            // dialogs resumes where the last step stopped in the shown list, printing each new
            // entry once.
            for (; dialogs < shown.size(); dialogs++) {
                Dialog dialog = shown.get(dialogs);
                System.out.println("dialog: " + text(dialog, androidx.appcompat.R.id.alertTitle)
                        + " | " + text(dialog, android.R.id.message));
            }
            // getNextStartedActivity removes each intent it returns, so draining to null prints
            // every start exactly once.
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                System.out.println("activity: " + intent.getComponent().getShortClassName());
            }
            Thread.sleep(100);
        }
    }

    private static CharSequence text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A dialog without a title or message view prints an empty string instead of failing on
        // null.
        return view != null ? view.getText() : "";
    }
}
