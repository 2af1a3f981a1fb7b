/*
 * Forwards a dialog choice to PlayerActivity: kind 0 goes to onBlvSelected and any other kind to
 * onQualitySelected. Each receives the activity, the dialog and the which value unchanged.
 */
package app.callbacks;

import android.content.DialogInterface;

import com.lanbemex.player.PlayerActivity;

public final class PlayerDialogListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final PlayerActivity activity;

    public PlayerDialogListener(PlayerActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(android.content.DialogInterface dialog, int which) {
        switch (kind) {
            case 0: PlayerActivity.onBlvSelected(activity, dialog, which); break;
            default: PlayerActivity.onQualitySelected(activity, dialog, which); break;
        }
    }
}
