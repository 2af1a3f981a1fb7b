/*
 * Delegates every key event to MainActivity.isVerticalArrowDown. A true result marks the event
 * consumed and stops default key handling.
 */
package app.callbacks;

import android.view.View;

import com.lanbemex.player.MainActivity;

public final class MainKeyListener implements View.OnKeyListener {

    @Override
    public boolean onKey(android.view.View view, int keyCode, android.view.KeyEvent event) {
        return MainActivity.isVerticalArrowDown(view, keyCode, event);
    }
}
