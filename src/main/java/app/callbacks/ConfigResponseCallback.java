/*
 * Handles the two HTTP replies the splash screen waits for, chosen by mode. In mode 0 it runs a
 * version and maintenance check and moves on to loading the master config when that check cannot
 * be used. In any other mode it fetches the master config and opens MainActivity with the raw
 * JSON. Each result is turned into a SplashMessageTask or UpdateCheckTask and posted to the UI
 * thread, since these callbacks do not run on it.
 */
package app.callbacks;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.lanbemex.player.MainActivity;
import com.lanbemex.player.MasterConfig;
import com.lanbemex.player.SplashActivity;
import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Mode 0 handles the version-check reply. Every other value handles the master-config reply.
 */
public final class ConfigResponseCallback implements Callback {
   public final SplashActivity activity;
   public final int mode;

   public ConfigResponseCallback(SplashActivity activity, int mode) {
      this.mode = mode;
      this.activity = activity;
   }

   @Override
   public void onFailure(Call call, IOException e) {
      // A failed check does not stop startup: task 0 shows a toast and then calls
      // loadMasterConfig. A failed config fetch shows only the connection-error task 4, with no
      // retry.
      switch (this.mode) {
         case 0: {
            activity.runOnUiThread(new SplashMessageTask(activity, 0));
            return;
         }
         default: {
            activity.runOnUiThread(new SplashMessageTask(activity, 4));
         }
      }
   }

   @Override
   public void onResponse(Call call, Response response) throws IOException {
      switch (this.mode) {
         case 0: {
            // A 403 on the check goes to task 1, which ends every activity in the task. The
            // response is closed here because its body is never read.
            if (response.code() == 403) {
               response.close();
               activity.runOnUiThread(new SplashMessageTask(activity, 1));
            } else if (response.isSuccessful()) {
               ResponseBody body = response.body();
               String json;
               if (body != null) {
                  // string() reads the whole body and closes it, so the body can be read only
                  // once.
                  json = body.string();
               } else {
                  json = null;
               }

               if (json != null) {
                  try {
                     JSONObject object = new JSONObject(json);
                     // Missing keys fall back to defaults. For example, with no
                     // latest_version_code and an installed code of 5, the check 1 > 5 is false,
                     // so startup goes on to load the config.
                     boolean isMaintenance = object.optBoolean("is_maintenance", false);
                     String maintenanceMessage = object.optString("maintenance_message", "Hệ thống đang bảo trì.");
                     int latestVersionCode = object.optInt("latest_version_code", 1);
                     String updateUrl = object.optString("update_url", "");
                     String releaseNotes = object.optString("release_notes", "Có phiên bản cập nhật mới!");

                     int currentVersionCode;
                     try {
                        if (Build.VERSION.SDK_INT >= 28) {
                           // From API 28 the long version code is cast to int, which keeps only
                           // its low 32 bits. Older APIs use the int versionCode field.
                           currentVersionCode = (int)activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).getLongVersionCode();
                        } else {
                           currentVersionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                        }
                     } catch (Exception versionError) {
                        currentVersionCode = 1;
                     }

                     // The maintenance and update decision shows dialogs, so it is made in
                     // UpdateCheckTask on the UI thread.
                     activity.runOnUiThread(new UpdateCheckTask(isMaintenance, activity, maintenanceMessage, latestVersionCode, currentVersionCode, releaseNotes, updateUrl));
                  } catch (Exception parseError) {
                     // This catch covers malformed JSON and anything else thrown in the try block.
                     // All of these skip the check and go straight to loading the config.
                     activity.loadMasterConfig();
                  }
               } else {
                  activity.loadMasterConfig();
               }
            } else {
               response.close();
               activity.loadMasterConfig();
            }

            return;
         }
         default: {
            // A 403 on the config fetch goes to task 2, which also ends every activity in the
            // task.
            if (response.code() == 403) {
               response.close();
               activity.runOnUiThread(new SplashMessageTask(activity, 2));
            } else if (!response.isSuccessful()) {
               // A server error carries no config, whatever its body: it fails as a call that
               // cannot reach the data server.
               response.close();
               activity.runOnUiThread(new SplashMessageTask(activity, 4));
            } else {
               ResponseBody body = response.body();
               String json;
               if (body != null) {
                  json = body.string();
               } else {
                  json = null;
               }

               if (json != null) {
                  try {
                     // Parsed only to validate the payload; the raw JSON is handed on
                     new Gson().fromJson(json, MasterConfig.class);
                     // The splash stays up for at least MIN_SPLASH_TIME. For example, with a 2000
                     // ms minimum and 700 ms elapsed, the delay is 1300 ms. If 2500 ms have
                     // passed, the delay is 0.
                     long elapsed = System.currentTimeMillis() - activity.splashStartTime;
                     long delay;
                     if (elapsed < activity.MIN_SPLASH_TIME) {
                        delay = activity.MIN_SPLASH_TIME - elapsed;
                     } else {
                        delay = 0L;
                     }

                     (new Handler(Looper.getMainLooper())).postDelayed(() -> {
                        // The validated JSON string travels as the MASTER_JSON extra. finish()
                        // then takes the splash screen off the back stack.
                        activity.startActivity(new Intent(activity, MainActivity.class).putExtra("MASTER_JSON", json));
                        activity.finish();
                     }, delay);
                  } catch (Exception parseError) {
                     // Invalid config JSON shows only task 3's toast, and the splash screen stays
                     // open.
                     activity.runOnUiThread(new SplashMessageTask(activity, 3));
                  }
               }
            }
         }
      }
   }
}
