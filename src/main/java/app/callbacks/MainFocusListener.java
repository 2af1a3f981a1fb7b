/*
 * Forwards a focus change to a static handler picked by kind: applyFocusScale for 0,
 * applyExitButtonFocus for 1 and PlayerActivity.onButtonFocusChange otherwise. Each handler
 * receives only the view and the flag.
 */
package app.callbacks;

import android.view.View;

import com.lanbemex.player.MainActivity;
import com.lanbemex.player.PlayerActivity;

public final class MainFocusListener implements View.OnFocusChangeListener {

    public final int kind;

    public MainFocusListener(int kind) {
        this.kind = kind;
    }

    @Override
    public void onFocusChange(android.view.View view, boolean hasFocus) {
        switch (kind) {
            case 0: MainActivity.applyFocusScale(view, hasFocus); break;
            case 1: MainActivity.applyExitButtonFocus(view, hasFocus); break;
            default: PlayerActivity.onButtonFocusChange(view, hasFocus); break;
        }
    }
}
