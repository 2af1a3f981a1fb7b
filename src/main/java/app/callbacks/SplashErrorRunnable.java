/*
 * Reports a failed file download on the splash screen. The mode picks which short toast is shown,
 * and every mode then dismisses the given dialog.
 */
package app.callbacks;

import android.widget.Toast;

import com.lanbemex.player.SplashActivity;

import androidx.appcompat.app.AlertDialog;

public final class SplashErrorRunnable implements Runnable {
   public final AlertDialog dialog;
   public final int mode;
   public final SplashActivity activity;

   public SplashErrorRunnable(SplashActivity activity, AlertDialog dialog, int mode) {
      this.mode = mode;
      this.activity = activity;
      this.dialog = dialog;
   }

   @Override
   public void run() {
      // Modes 0 and 1 each have their own message. Every other value, negative ones included,
      // shows the default connection-error text.
      switch (this.mode) {
         case 0:
            Toast.makeText(this.activity, "Lỗi máy chủ: Không tìm thấy file APK", Toast.LENGTH_SHORT).show();
            this.dialog.dismiss();
            return;
         case 1:
            Toast.makeText(this.activity, "Quá trình tải bị gián đoạn", Toast.LENGTH_SHORT).show();
            this.dialog.dismiss();
            return;
         default:
            Toast.makeText(this.activity, "Lỗi kết nối khi tải file!", Toast.LENGTH_SHORT).show();
            this.dialog.dismiss();
      }
   }
}
