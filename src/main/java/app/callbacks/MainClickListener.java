/*
 * Forwards a click, with the activity and the view, to a static MainActivity method picked by
 * kind. Kind 0 calls openDrawerFromMenu, 1 calls onRefreshClick and any other value calls
 * onClearCacheClick.
 */
package app.callbacks;

import android.view.View;

import com.lanbemex.player.MainActivity;

public final class MainClickListener implements View.OnClickListener {

    public final int kind;
    public final MainActivity activity;

    public MainClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(android.view.View view) {
        switch (kind) {
            case 0: MainActivity.openDrawerFromMenu(activity, view); break;
            case 1: MainActivity.onRefreshClick(activity, view); break;
            default: MainActivity.onClearCacheClick(activity, view); break;
        }
    }
}
