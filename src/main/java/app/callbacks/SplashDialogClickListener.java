package app.callbacks;

import android.content.DialogInterface;

import com.lanbemex.player.SplashActivity;

/**
 * Action 0 routes the click to onUpdateDismissed. Every other value routes it to
 * onBlockDialogConfirmed.
 */
public final class SplashDialogClickListener implements DialogInterface.OnClickListener {
   public final int action;
   public final SplashActivity activity;

   public SplashDialogClickListener(SplashActivity activity, int action) {
      this.action = action;
      this.activity = activity;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      switch (this.action) {
         case 0:
            SplashActivity.onUpdateDismissed(this.activity, dialog, which);
            break;
         default:
            SplashActivity.onBlockDialogConfirmed(this.activity, dialog, which);
      }
   }
}
