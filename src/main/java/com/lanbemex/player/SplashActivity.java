/*
 * Runs the launch screen. onCreate shows the logo full screen, builds a pinned client carrying the
 * signature and crypto interceptors, and requests the update URL, whose response goes to
 * ConfigResponseCallback. From there showUpdateDialog either starts a download or, when skipped,
 * leads to loadMasterConfig, and showBlockDialog can end the app. A chosen update is downloaded
 * through a lazily built client. installApk accepts it only when its package name and first-signer
 * SHA-256 match this app's, going through the unknown-sources settings screen on API 26 and up
 * when that permission is missing.
 */
package com.lanbemex.player;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import app.callbacks.ApkDownloadCallback;
import app.callbacks.ConfigResponseCallback;
import app.callbacks.SplashDialogClickListener;
import app.callbacks.SplashErrorRunnable;
import app.callbacks.SplashSignatureInterceptor;

import java.io.File;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

import kotlin.Lazy;
import kotlin.LazyKt;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public final class SplashActivity extends AppCompatActivity {
    /**
     * Supplies the endpoint URLs and the certificate pinner shared by both HTTP clients, and also
     * runs as an interceptor on secureClient.
     */
    private final CryptoInterceptor cryptoInterceptor;
    /**
     * Built on the first getUpdateClient call, so the download client is never created when no
     * update is taken.
     */
    private final Lazy<OkHttpClient> updateClientLazy;
    /**
     * Minimum splash duration in milliseconds, 2500; elapsed time is measured from
     * splashStartTime, which onCreate stamps.
     */
    public final long MIN_SPLASH_TIME;
    public long splashStartTime;
    private OkHttpClient secureClient;
    /**
     * Remembered before the unknown-sources permission screen opens, so
     * resumeInstallAfterPermission can retry the install with the same file.
     */
    private File downloadedApkFile;
    private final ActivityResultLauncher installPermissionLauncher;

    public SplashActivity() {
        this.cryptoInterceptor = new CryptoInterceptor();
        this.updateClientLazy = LazyKt.lazy(() -> createUpdateClient(this));
        this.MIN_SPLASH_TIME = 2500L;
        // Registered in the constructor because activity-result launchers must be registered
        // before the activity reaches STARTED; registering later throws.
        this.installPermissionLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> onInstallPermissionResult(this, result));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hideSystemUI();
        setContentView(R.layout.activity_splash);

        ImageView splashImg = findViewById(R.id.imgSplashLogo);
        splashImg.setImageResource(R.drawable.logo);

        // Stamped after the layout is set, as the reference point for MIN_SPLASH_TIME.
        splashStartTime = System.currentTimeMillis();

        // Requests on this client pass through the signature interceptor and then the crypto
        // interceptor, in the order added, and fail the handshake when the server certificate does
        // not match the pinner.
        secureClient = new OkHttpClient.Builder()
                .certificatePinner(cryptoInterceptor.pinner)
                .addInterceptor(new SplashSignatureInterceptor(this))
                .addInterceptor(cryptoInterceptor)
                .connectTimeout(10, TimeUnit.SECONDS)
                .build();

        // Last step of onCreate; the response arrives later on an OkHttp worker thread, so its
        // callback must switch to the main thread for any UI work.
        checkUpdateAndSignature();
    }

    private final void hideSystemUI() {
        Window window = getWindow();
        View decorView = window.getDecorView();
        // Sticky immersive mode keeps the status and navigation bars hidden, and a swipe shows
        // them only briefly; the layout flags let content draw where the bars would be.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    private final void checkUpdateAndSignature() {
        String nativeUpdateUrl = cryptoInterceptor.getNativeUpdateUrl();
        Request request = new Request.Builder().url(nativeUpdateUrl).build();
        // The 0 here and the 1 in loadMasterConfig are the only difference between the two
        // callbacks this class creates.
        secureClient.newCall(request).enqueue(new ConfigResponseCallback(this, 0));
    }

    public final void showUpdateDialog(final String message, final String updateUrl, final boolean isForced) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("Cập nhật Demo App");
        builder.setMessage(message);
        // A forced update cannot be dismissed with Back or an outside tap and gets no skip button,
        // so the download is the only way forward.
        builder.setCancelable(!isForced);
        DialogInterface.OnClickListener positiveListener = (dialog, which) -> onUpdateNowClick(this, updateUrl, dialog, which);
        builder.setPositiveButton("TẢI NGAY", positiveListener);
        if (!isForced) {
            SplashDialogClickListener negativeListener = new SplashDialogClickListener(this, 0);
            builder.setNegativeButton("Bỏ qua", negativeListener);
        }
        builder.create().show();
    }

    /**
     * Shows a non-cancelable progress dialog and hands it, with its view, to
     * downloadAndInstallApk, which fills in the progress widgets.
     */
    private final void showDownloadProgressDialog(final String apkUrl) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_update_progress, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(view);
        builder.setCancelable(false); // Không cho hủy bằng nút Back

        AlertDialog dialog = builder.create();

        // Xoá background bo góc mặc định của Android
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        dialog.show();

        downloadAndInstallApk(apkUrl, dialog, view);
    }

    private final void downloadAndInstallApk(String apkUrl, AlertDialog dialog, View view) {
        LinearLayout layoutProgress = (LinearLayout) view.findViewById(R.id.layoutProgress);
        android.widget.ProgressBar progressBar = (android.widget.ProgressBar) view.findViewById(R.id.progressBarDownload);
        TextView tvPercent = (TextView) view.findViewById(R.id.tvDownloadPercent);
        TextView tvSize = (TextView) view.findViewById(R.id.tvDownloadSize);
        TextView tvTitle = (TextView) view.findViewById(R.id.tvUpdateTitle);
        TextView tvNotes = (TextView) view.findViewById(R.id.tvUpdateNotes);
        Button btnUpdate = (Button) view.findViewById(R.id.btnUpdateNow);
        Button btnCancel = (Button) view.findViewById(R.id.btnUpdateCancel);

        // The layout may lack any of these views, hence the null checks.
        if (tvTitle != null) tvTitle.setVisibility(View.GONE);
        if (tvNotes != null) tvNotes.setVisibility(View.GONE);
        if (layoutProgress != null) layoutProgress.setVisibility(View.VISIBLE);
        // Both buttons are disabled while downloading, and the dialog is not cancelable, so a
        // second download cannot start and the dialog cannot be closed mid-transfer.
        if (btnUpdate != null) btnUpdate.setEnabled(false);
        if (btnCancel != null) btnCancel.setEnabled(false);
        if (btnUpdate != null) btnUpdate.setText("Đang tải xuống...");

        Request request;
        try {
            request = new Request.Builder().url(apkUrl).build();
        } catch (IllegalArgumentException e) {
            // A missing or malformed update URL fails as a download that cannot connect.
            new SplashErrorRunnable(this, dialog, 2).run();
            return;
        }
        // ApkDownloadCallback receives the dialog and the three progress views, any of which may
        // be null per the checks above.
        getUpdateClient().newCall(request).enqueue(new ApkDownloadCallback(this, dialog, progressBar, tvPercent, tvSize));
    }

    public final void installApk(File apkFile) {
        // Every install attempt, including the retry after the permission screen, starts with this
        // check, so a file rejected here is never handed to the installer.
        if (!isSignedLikeThisApp(apkFile)) {
            Toast.makeText(this, "Tệp cập nhật không hợp lệ!", Toast.LENGTH_LONG).show();
            return;
        }

        this.downloadedApkFile = apkFile;

        // From API 26 the user must allow this app to install packages. If that is not yet
        // allowed, the settings screen for this package opens, and its result resumes the flow in
        // resumeInstallAfterPermission.
        if (Build.VERSION.SDK_INT >= 26 && !getPackageManager().canRequestPackageInstalls()) {
            Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES");
            intent.setData(Uri.parse("package:" + getPackageName()));
            installPermissionLauncher.launch(intent);
            return;
        }

        Intent installIntent = new Intent("android.intent.action.VIEW");
        // The read-URI grant lets the installer open the content URI; NEW_TASK starts it in its
        // own task.
        installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);

        // Throws IllegalArgumentException when no configured root contains the file; only
        // startActivity is guarded.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", apkFile);

        // The archive MIME type makes the VIEW intent resolve to the system package installer.
        installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
        try {
            startActivity(installIntent);
        } catch (Exception e2) {
            e2.printStackTrace();
            Toast.makeText(this, "Lỗi mở file cài đặt. Hãy kiểm tra FileProvider!", Toast.LENGTH_LONG).show();
        }
    }

    public final void loadMasterConfig() {
        String nativeConfigUrl = cryptoInterceptor.getNativeConfigUrl();
        Request request = new Request.Builder().url(nativeConfigUrl).build();
        // Fetches the master config through the same pinned, intercepted client as the update
        // check.
        secureClient.newCall(request).enqueue(new ConfigResponseCallback(this, 1));
    }

    public final void showBlockDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title);
        builder.setMessage(message);
        // Not cancelable and with a single button, so Back and outside taps cannot dismiss it.
        builder.setCancelable(false);

        SplashDialogClickListener positiveListener = new SplashDialogClickListener(this, 1);
        builder.setPositiveButton("Đóng Ứng Dụng", positiveListener);

        builder.create().show();
    }

    /**
     * Hashes the installed app's first signer with SHA-256 and returns it as Base64 without line
     * breaks; a 32-byte digest becomes a 44-character string. Any exception, or an empty signer
     * list, yields the fixed fallback string instead.
     */
    public final String getAppSignatureHash() {
        MessageDigest messageDigest;
        try {
            PackageInfo ownPackageInfo = null;
            // From API 28 signing details come from signingInfo, which may be null; older releases
            // use the signatures array.
            if (Build.VERSION.SDK_INT >= 28) {
                ownPackageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            } else {
                ownPackageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            }

            Signature[] signatures = null;
            if (Build.VERSION.SDK_INT >= 28) {
                SigningInfo signingInfo = ownPackageInfo.signingInfo;
                signatures = signingInfo != null ? signingInfo.getApkContentsSigners() : null;
            } else {
                signatures = ownPackageInfo.signatures;
            }

            // Only the first signer is hashed, so the other certificates of a multi-signer app are
            // not compared.
            if (signatures != null && signatures.length != 0) {
                messageDigest = MessageDigest.getInstance("SHA-256");
                messageDigest.update(signatures[0].toByteArray());
                byte[] digest = messageDigest.digest();

                return Base64.encodeToString(digest, Base64.NO_WRAP);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "BOGUS_HASH";
    }

    /**
     * Returns true only when the archive parses, declares this app's package name, and its first
     * signer hashes to the same value as getAppSignatureHash. Any exception counts as a mismatch.
     */
    private boolean isSignedLikeThisApp(File apkFile) {
        try {
            int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
            PackageInfo archiveInfo = getPackageManager().getPackageArchiveInfo(apkFile.getPath(), flags);
            // A null result means the file could not be parsed as an APK.
            if (archiveInfo == null || !getPackageName().equals(archiveInfo.packageName)) {
                return false;
            }

            Signature[] signatures;
            if (Build.VERSION.SDK_INT >= 28) {
                SigningInfo signingInfo = archiveInfo.signingInfo;
                signatures = signingInfo != null ? signingInfo.getApkContentsSigners() : null;
            } else {
                signatures = archiveInfo.signatures;
            }
            if (signatures == null || signatures.length == 0) {
                return false;
            }

            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(signatures[0].toByteArray());
            // Hashed the same way as getAppSignatureHash, so equal certificates give equal
            // strings.
            String archiveHash = Base64.encodeToString(messageDigest.digest(), Base64.NO_WRAP);
            return archiveHash.equals(getAppSignatureHash());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private final OkHttpClient getUpdateClient() {
        return this.updateClientLazy.getValue();
    }

    // Entry points used by the launcher, dialog and lazy-client callbacks
    public static void onUpdateNowClick(SplashActivity splashActivity, String downloadUrl, DialogInterface dialogInterface, int whichButton) {
        startUpdateDownload(splashActivity, downloadUrl, dialogInterface, whichButton);
    }

    public static void onInstallPermissionResult(SplashActivity splashActivity, ActivityResult activityResult) {
        resumeInstallAfterPermission(splashActivity, activityResult);
    }

    public static void onBlockDialogClose(SplashActivity splashActivity, DialogInterface dialogInterface, int whichButton) {
        closeApp(splashActivity, dialogInterface, whichButton);
    }

    public static void onUpdateSkipClick(SplashActivity splashActivity, DialogInterface dialogInterface, int whichButton) {
        skipUpdate(splashActivity, dialogInterface, whichButton);
    }

    public static OkHttpClient createUpdateClient(SplashActivity splashActivity) {
        return buildUpdateClient(splashActivity);
    }

    /**
     * Pinned with the same pinner as secureClient, but without its two interceptors and with
     * OkHttp's default timeouts.
     */
    private static final OkHttpClient buildUpdateClient(SplashActivity splashActivity) {
        return new OkHttpClient.Builder()
                .certificatePinner(splashActivity.cryptoInterceptor.pinner)
                .build();
    }

    /**
     * Ignores the result code and re-queries canRequestPackageInstalls instead. Below API 26 it
     * does nothing, since installApk only launches the settings screen from API 26.
     */
    private static final void resumeInstallAfterPermission(SplashActivity splashActivity, ActivityResult activityResult) {
        if (Build.VERSION.SDK_INT >= 26) {
            if (splashActivity.getPackageManager().canRequestPackageInstalls()) {
                File file = splashActivity.downloadedApkFile;
                // downloadedApkFile is not kept across activity recreation, so it can be null
                // here.
                if (file != null) {
                    splashActivity.installApk(file);
                }
            } else {
                Toast.makeText(splashActivity, "Bạn phải cấp quyền để cập nhật ứng dụng!", Toast.LENGTH_LONG).show();
            }
        }
    }

    private static final void startUpdateDownload(SplashActivity splashActivity, String downloadUrl, DialogInterface dialogInterface, int whichButton) {
        splashActivity.showDownloadProgressDialog(downloadUrl);
    }

    private static final void closeApp(SplashActivity splashActivity, DialogInterface dialogInterface, int whichButton) {
        // finishAffinity closes this activity and every activity below it in the task that shares
        // its affinity.
        splashActivity.finishAffinity();
    }

    private static final void skipUpdate(SplashActivity splashActivity, DialogInterface dialogInterface, int whichButton) {
        // Dismisses the update dialog before fetching the master config, so the flow continues as
        // if no update were offered.
        dialogInterface.dismiss();
        splashActivity.loadMasterConfig();
    }
}
