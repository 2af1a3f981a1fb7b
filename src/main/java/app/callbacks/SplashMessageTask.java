/*
 * Shows a splash-screen toast chosen by mode and, for some modes, continues or ends startup.
 * ConfigResponseCallback posts it with mode 0 or 1 from the version check, and with 2, 3 or 4 from
 * the config fetch.
 */
package app.callbacks;

import android.widget.Toast;

import com.lanbemex.player.SplashActivity;

public final class SplashMessageTask implements Runnable {
   public final SplashActivity activity;
   public final int mode;

   public SplashMessageTask(SplashActivity activity, int mode) {
      this.mode = mode;
      this.activity = activity;
   }

   @Override
   public void run() {
      // Mode 0 shows a short toast and then goes on to loadMasterConfig. Modes 1 and 2 show a long
      // toast and close every activity in the task with finishAffinity. Mode 3 and every other
      // value only show a long toast and leave the splash screen open.
      switch (this.mode) {
         case 0:
            Toast.makeText(activity, "\u0110ang t\u1ea3i d\u1eef li\u1ec7u...", Toast.LENGTH_SHORT).show();
            activity.loadMasterConfig();
            return;
         case 1:
            Toast.makeText(activity, "\u1ee8ng d\u1ee5ng \u0111\u00e3 b\u1ecb ch\u1ec9nh s\u1eeda. Vui l\u00f2ng t\u1ea3i b\u1ea3n g\u1ed1c!", Toast.LENGTH_LONG).show();
            activity.finishAffinity();
            return;
         case 2:
            Toast.makeText(activity, "L\u1ea5y d\u1eef li\u1ec7u th\u1ea5t b\u1ea1i. L\u1ed7i b\u1ea3o m\u1eadt!", Toast.LENGTH_LONG).show();
            activity.finishAffinity();
            return;
         case 3:
            Toast.makeText(this.activity, "L\u1ed7i d\u1eef li\u1ec7u h\u1ec7 th\u1ed1ng!", Toast.LENGTH_LONG).show();
            return;
         default:
            Toast.makeText(this.activity, "L\u1ed7i k\u1ebft n\u1ed1i m\u00e1y ch\u1ee7 d\u1eef li\u1ec7u!", Toast.LENGTH_LONG).show();
      }
   }
}
