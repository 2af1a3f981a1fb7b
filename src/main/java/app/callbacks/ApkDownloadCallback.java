/*
 * Streams an HTTP response body into an update APK in the activity's external cache folder and
 * posts a progress snapshot after every chunk. When the copy completes, it dismisses the dialog
 * and hands the file to the activity's installApk. Every UI step goes through runOnUiThread
 * because OkHttp delivers these callbacks off the main thread. Errors are reported through
 * SplashErrorRunnable with code 2 for a failed call, 0 for a non-success status and 1 for a failed
 * copy.
 */
package app.callbacks;

import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lanbemex.player.SplashActivity;

import java.io.File;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class ApkDownloadCallback implements Callback {

    public final SplashActivity activity;
    public final AlertDialog progressDialog;
    public final ProgressBar progressBar;
    public final TextView progressText;
    public final TextView sizeText;

    public ApkDownloadCallback(SplashActivity activity, AlertDialog progressDialog,
                               ProgressBar progressBar, TextView progressText, TextView sizeText) {
        this.activity = activity;
        this.progressDialog = progressDialog;
        this.progressBar = progressBar;
        this.progressText = progressText;
        this.sizeText = sizeText;
    }

    @Override
    public void onFailure(Call call, java.io.IOException e) {
        activity.runOnUiThread(new SplashErrorRunnable(activity, progressDialog, 2));
    }

    @Override
    public void onResponse(Call call, Response response) throws java.io.IOException {
        if (!response.isSuccessful()) {
            // Closing the unread response releases its connection before code 0 is reported.
            response.close();
            activity.runOnUiThread(new SplashErrorRunnable(activity, progressDialog, 0));
            return;
        }
        ResponseBody body = response.body();
        // A null body returns without any UI change, so the progress dialog stays open.
        if (body == null) return;
        long total = body.contentLength();
        java.io.InputStream in = body.byteStream();
        // The file name is fixed, so each download overwrites the previous file.
        File file = new File(activity.getExternalCacheDir(), "LanbeMex_Update.apk");
        java.io.FileOutputStream out = new java.io.FileOutputStream(file);
        try {
            byte[] buffer = new byte[4096];
            long downloaded = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                downloaded += read;
                // Without a content length (-1) the total is unknown: no percentage, and the size
                // so far stands for the total.
                final int progress = total > 0 ? (int) ((downloaded * 100) / total) : 0;
                // Example: 3,145,728 of 10,485,760 bytes gives 30 percent and 3.0 of 10.0 MB.
                // Math.max stops the shown total from dropping below the downloaded amount when
                // the length is -1.
                activity.runOnUiThread(new DownloadProgressUpdater(progressBar, progress, progressText, sizeText,
                        downloaded / 1048576.0, Math.max(total, downloaded) / 1048576.0));
            }
            out.flush();
            // This runs only if the loop ended without an exception, and only after flush, so
            // installApk receives the whole written file.
            activity.runOnUiThread(() -> {
                progressDialog.dismiss();
                activity.installApk(file);
            });
        } catch (Exception e) {
            // A read or write error in the loop reports code 1, and finally still closes both
            // streams.
            activity.runOnUiThread(new SplashErrorRunnable(activity, progressDialog, 1));
        } finally {
            in.close();
            out.close();
        }
    }
}
