/*
 * Drives SplashActivity against a MockWebServer, checking its update request headers, how it
 * handles each update and config reply, and the APK download's progress and error paths. Each test
 * queues replies and launches the activity. It then consumes the recorded requests with next() or
 * awaitPath() while Robo.waitFor keeps the main looper running, and reads toasts and dialogs back
 * through Robolectric's shadows.
 */
package com.lanbemex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** The splash's update check, update download and config hand-over, against the native URLs. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * Plaintext config, which goodConfigOpensMainAfterTheSplashTime encrypts for the reply and
     * then expects handed to MainActivity verbatim.
     */
    private static final String CONFIG = "{\"sources\":[{\"name\":\"A\",\"url\":\"http://127.0.0.1/a\"}]}";
    /**
     * JUnit makes a new test instance per method, so each test gets its own server with an empty
     * reply queue.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void start() throws Exception {
        // The port is fixed because launch() passes no address, so the activity's built-in URLs
        // must reach this server.
        server.start(8765);
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    private SplashActivity launch(MockResponse... replies) {
        for (MockResponse reply : replies) {
            server.enqueue(reply);
        }
        // Replies are queued before setup(), which starts the update check, so MockWebServer
        // serves them in order: update reply first, then config.
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    private static MockResponse reply(String body) {
        return new MockResponse().setBody(body);
    }

    /** The next request, while the main looper runs what the replies post. */
    private RecordedRequest next() {
        // The one-element array lets the lambda hand out the request it took, and the 10 ms poll
        // keeps the looper turning between tries.
        RecordedRequest[] taken = new RecordedRequest[1];
        Robo.waitFor(() -> {
            try {
                return (taken[0] = server.takeRequest(10, TimeUnit.MILLISECONDS)) != null;
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        return taken[0];
    }

    /** Takes requests until one asks the path; OkHttp retries a dropped connection once. */
    private void awaitPath(String path) {
        RecordedRequest request;
        do {
            // Earlier requests, such as the update check or a retried dropped connection, are
            // skipped; if the path never arrives, next() ends in the timeout.
            request = next();
        } while (!path.equals(request.getPath()));
    }

    private static void waitForToast(String text) {
        // Only the latest toast is compared, so a matching toast that was since replaced never
        // satisfies the wait.
        Robo.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static AlertDialog waitForDialog() {
        Robo.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void updateCheckAsksSignedAndDecryptsMaintenanceReply() throws Exception {
        // The body is encrypted like a real reply, so the maintenance dialog also shows that the
        // update response was decrypted.
        SplashActivity activity = launch(reply(Robo.encrypt("{\"is_maintenance\":true,\"maintenance_message\":\"Bảo trì 2h\"}")));
        RecordedRequest request = next();
        assertEquals("/api/update", request.getPath());
        assertEquals("BOGUS_HASH", request.getHeader("X-LanbeMex-Signature"));
        assertEquals("1.1.6", request.getHeader("X-LanbeMex-Version"));

        AlertDialog dialog = waitForDialog();
        assertEquals("THÔNG BÁO BẢO TRÌ", text(dialog, androidx.appcompat.R.id.alertTitle));
        assertEquals("Bảo trì 2h", text(dialog, android.R.id.message));
        // Not cancelable, so the only way out is the positive button, which finishes the activity.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Robo.waitFor(activity::isFinishing);
    }

    @Test
    public void updateReplyRules() throws Exception {
        // 403: the "modified app" toast, and the app closes without loading the config.
        SplashActivity activity = launch(new MockResponse().setResponseCode(403));
        waitForToast("Ứng dụng đã bị chỉnh sửa. Vui lòng tải bản gốc!");
        assertTrue(activity.isFinishing());
        next();

        // A newer version code: the forced update dialog, with no skip button.
        launch(reply("{\"latest_version_code\":2,\"release_notes\":\"Bản mới\",\"update_url\":\"http://127.0.0.1/a.apk\"}"));
        AlertDialog dialog = waitForDialog();
        assertEquals("Bản mới", text(dialog, android.R.id.message));
        assertEquals("TẢI NGAY", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        assertFalse(shadowOf(dialog).isCancelable());
        next();

        // The same version, a malformed reply and a failed call all go on to the config.
        // The same version and a malformed reply go on to the config.
        for (String body : new String[]{"{\"latest_version_code\":1}", "not json"}) {
            // The 403 answers the config request, so only reaching /api/config is checked;
            // awaitPath skips the update request before it.
            launch(reply(body), new MockResponse().setResponseCode(403));
            awaitPath("/api/config");
        }
    }

    @Test
    public void failedCallsShowTheirToasts() throws Exception {
        // Nothing listens: the failed update check still goes on to the config, which fails too.
        server.close();
        // With the server closed, nothing is queued and both calls fail to connect; unlike the 403
        // cases, the activity stays open.
        SplashActivity activity = launch();
        Robo.waitFor(() -> ShadowToast.showedToast("Lỗi kết nối máy chủ dữ liệu!"));
        assertTrue(ShadowToast.showedToast("Đang tải dữ liệu..."));
        assertFalse(activity.isFinishing());
    }

    private AlertDialog startDownload(MockResponse apk) throws Exception {
        return startDownload(server.url("/app.apk").toString(), apk);
    }

    private AlertDialog startDownload(String url, MockResponse... apk) throws Exception {
        // Version code 9 is above the app's, so the forced update dialog appears; the APK replies
        // are queued behind the update reply so they answer the download.
        launch(reply("{\"latest_version_code\":9,\"update_url\":\"" + url + "\"}"));
        for (MockResponse reply : apk) {
            server.enqueue(reply);
        }
        AlertDialog update = waitForDialog();
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The progress dialog is taken to be any latest dialog other than the update dialog just
        // clicked.
        Robo.waitFor(() -> ShadowDialog.getLatestDialog() != update);
        // The server sees /app.apk only when an APK reply was queued; with an empty URL or port 1
        // nothing arrives, so waiting would time out.
        if (apk.length > 0) {
            awaitPath("/app.apk");
        }
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void downloadedApkNotSignedLikeTheAppIsRefused() throws Exception {
        // 3 × 1048576 zero bytes show as "3.0 MB / 3.0 MB", so the size text counts 1048576 bytes
        // per MB.
        byte[] apk = new byte[3 * 1048576];
        AlertDialog progress = startDownload(new MockResponse().setBody(new Buffer().write(apk)));
        waitForToast("Tệp cập nhật không hợp lệ!");
        assertFalse(progress.isShowing());
        assertEquals("100%", ((TextView) progress.findViewById(R.id.tvDownloadPercent)).getText().toString());
        assertEquals("3.0 MB / 3.0 MB", ((TextView) progress.findViewById(R.id.tvDownloadSize)).getText().toString());
    }

    @Test
    public void downloadErrorsCloseTheProgressDialog() throws Exception {
        AlertDialog progress = startDownload(new MockResponse().setResponseCode(404));
        waitForToast("Lỗi máy chủ: Không tìm thấy file APK");
        assertFalse(progress.isShowing());

        progress = startDownload(""); // an update reply without its URL
        waitForToast("Lỗi kết nối khi tải file!");
        assertFalse(progress.isShowing());

        // A 1048576-byte body cut mid-transfer gives the interruption toast, not the
        // connection-error toast of the other cases.
        progress = startDownload(new MockResponse().setBody(new Buffer().write(new byte[1048576]))
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        waitForToast("Quá trình tải bị gián đoạn");
        assertFalse(progress.isShowing());

        progress = startDownload("http://127.0.0.1:1/app.apk");
        waitForToast("Lỗi kết nối khi tải file!");
        assertFalse(progress.isShowing());
    }

    @Test
    public void goodConfigOpensMainAfterTheSplashTime() throws Exception {
        // An empty update reply has no version code and no maintenance flag, so the activity goes
        // straight on to the config.
        SplashActivity activity = launch(reply("{}"), reply(Robo.encrypt(CONFIG)));
        next();
        next();
        // Finishing waits out the splash delay, which the polling loop passes by advancing looper
        // time.
        Robo.waitFor(activity::isFinishing);
        Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(CONFIG, main.getStringExtra("MASTER_JSON"));
    }

    @Test
    public void configReplyRules() throws Exception {
        SplashActivity activity = launch(reply("{}"), new MockResponse().setResponseCode(403));
        waitForToast("Lấy dữ liệu thất bại. Lỗi bảo mật!");
        assertTrue(activity.isFinishing());

        // A sources value that is a number rather than an array shows the data error and leaves
        // the activity open.
        activity = launch(reply("{}"), reply("{\"sources\":5}"));
        waitForToast("Lỗi dữ liệu hệ thống!");        assertFalse(activity.isFinishing());

        // A server error is no config, even with a JSON body.
        launch(reply("{}"), new MockResponse().setResponseCode(500).setBody("{}"));
        waitForToast("Lỗi kết nối máy chủ dữ liệu!");
        // None of the three launches started an activity: the 403 and bad-data replies stop before
        // MainActivity, and a 500 counts as a connection failure.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
