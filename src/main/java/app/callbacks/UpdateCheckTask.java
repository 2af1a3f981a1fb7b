/*
 * Runs on the UI thread after the version check and decides where the splash screen goes next.
 * Maintenance shows a blocking dialog, a newer version opens the update dialog, and otherwise
 * startup goes on to load the master config. Its values are fixed in the constructor by
 * ConfigResponseCallback.
 */
package app.callbacks;

import com.lanbemex.player.SplashActivity;

public final class UpdateCheckTask implements Runnable {
   public final SplashActivity activity;
   public final int currentVersionCode;
   public final boolean isMaintenance;
   public final int latestVersionCode;
   public final String maintenanceMessage;
   public final String releaseNotes;
   public final String updateUrl;

   public UpdateCheckTask(boolean isMaintenance, SplashActivity activity, String maintenanceMessage, int latestVersionCode, int currentVersionCode, String releaseNotes, String updateUrl) {
      this.isMaintenance = isMaintenance;
      this.activity = activity;
      this.maintenanceMessage = maintenanceMessage;
      this.latestVersionCode = latestVersionCode;
      this.currentVersionCode = currentVersionCode;
      this.releaseNotes = releaseNotes;
      this.updateUrl = updateUrl;
   }

   @Override
   public void run() {
      // Maintenance is checked first. When the server reports both maintenance and a newer
      // version, only the block dialog appears.
      if (this.isMaintenance) {
         SplashActivity activity = this.activity;
         String message = this.maintenanceMessage;
         activity.showBlockDialog("THÔNG BÁO BẢO TRÌ", message);
      } else if (this.latestVersionCode > this.currentVersionCode) {
         SplashActivity activity = this.activity;
         String notes = this.releaseNotes;
         String url = this.updateUrl;
         activity.showUpdateDialog(notes, url, true);
      } else {
         this.activity.loadMasterConfig();
      }
   }
}
