/*
 * Routes a click, with the activity and the view, to one of seven static PlayerActivity handlers
 * picked by kind. Kind 0 calls onPipButtonClick, 1 onBlvButtonClick, 2 onQualityButtonClick, 3
 * onAspectRatioClick, 4 onRetryClick and 5 onBackButtonClick. Any other kind, including a negative
 * one, calls onPlayPauseClick.
 */
package app.callbacks;

import android.view.View;

import com.lanbemex.player.PlayerActivity;

public final class PlayerClickListener implements View.OnClickListener {

    public final int kind;
    public final PlayerActivity activity;

    public PlayerClickListener(PlayerActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(android.view.View view) {
        switch (kind) {
            case 0: PlayerActivity.onPipButtonClick(activity, view); break;
            case 1: PlayerActivity.onBlvButtonClick(activity, view); break;
            case 2: PlayerActivity.onQualityButtonClick(activity, view); break;
            case 3: PlayerActivity.onAspectRatioClick(activity, view); break;
            case 4: PlayerActivity.onRetryClick(activity, view); break;
            case 5: PlayerActivity.onBackButtonClick(activity, view); break;
            default: PlayerActivity.onPlayPauseClick(activity, view); break;
        }
    }
}
