/*
 * Splash-screen dialog button listener. It passes the dialog and the button index to one of two
 * static SplashActivity handlers, chosen by the action value fixed when the listener is built.
 */
package app.callbacks;

import android.content.DialogInterface;

import com.lanbemex.player.SplashActivity;

/**
 * Action 0 routes the click to onUpdateSkipClick. Every other value routes it to
 * onBlockDialogClose.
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
            SplashActivity.onUpdateSkipClick(this.activity, dialog, which);
            break;
         default:
            SplashActivity.onBlockDialogClose(this.activity, dialog, which);
      }
   }
}
