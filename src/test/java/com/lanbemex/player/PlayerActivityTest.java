/*
 * Starts PlayerActivity under Robolectric with a list of PlaybackItem passed as STREAM_LIST_JSON,
 * and watches which paths the player and its API calls request from MockWebServer. item marks
 * .m3u8 paths as direct and every other path as an API call, and api stores an encrypted
 * stream_links body for a path. Every controller started is kept and destroyed after the test.
 * Most checks wait on a request path or on the error layout turning visible.
 */
package com.lanbemex.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static androidx.media3.ui.AspectRatioFrameLayout.*;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.Player;
import app.callbacks.PlayerEventListener;
import com.google.gson.Gson;
import java.util.*;
import java.util.concurrent.*;
import okhttp3.mockwebserver.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Server: /api/* stream APIs (encrypted), /bad* no JSON, /fail* drops the call, /live/*.m3u8 a playlist
 * whose segment never answers (player keeps buffering), any other .m3u8 answers 404.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * One nine-second segment named by a relative URI, so it is fetched from the playlist's own
     * directory. Under /live/ that request never answers, and playback stays buffering.
     */
    private static final String PLAYLIST = "#EXTM3U\n#EXT-X-TARGETDURATION:9\n#EXTINF:9,\ns.ts\n#EXT-X-ENDLIST\n";
    private final MockWebServer server = new MockWebServer();
    /**
     * Concurrent because the dispatcher reads it on server threads while tests fill it.
     */
    private final Map<String, String> api = new ConcurrentHashMap<>();
    private final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    private final List<ActivityController<PlayerActivity>> launched = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                String path = request.getPath();
                MockResponse r = new MockResponse();
                // The /live/ check comes first; otherwise its playlists would fall to the 404 for
                // .m3u8 below.
                if (path.startsWith("/live/")) {
                    return path.endsWith(".m3u8") ? r.setBody(PLAYLIST) : r.setSocketPolicy(SocketPolicy.NO_RESPONSE);
                }
                if (path.endsWith(".m3u8")) return r.setResponseCode(404);
                if (path.startsWith("/bad")) return r.setBody("no json here");
                if (path.startsWith("/fail")) return r.setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
                return r.setBody(api.get(path));
            }
        });
        server.start();
    }

    @After
    public void stop() throws Exception {
        for (ActivityController<PlayerActivity> c : launched) c.destroy();
        server.shutdown();
    }

    private PlaybackItem item(String path) { // named by its path; a playlist is direct, anything else an API
        return new PlaybackItem(path, server.url(path).toString(), path.endsWith(".m3u8"));
    }

    private String link(String name, String path, boolean isDefault, String... headers) {
        // Only headers[0] is used, as a raw JSON array placed under request_headers.
        return "{\"name\":\"" + name + "\",\"url\":\"" + server.url(path) + "\",\"default\":" + isDefault
                + (headers.length == 0 ? "" : ",\"request_headers\":" + headers[0]) + "}";
    }

    private void api(String path, String... links) throws Exception {
        api.put(path, Robo.encrypt("{\"stream_links\":[" + String.join(",", links) + "]}"));
    }

    private static Intent intent(String title, PlaybackItem... items) {
        return new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("STREAM_LIST_JSON", new Gson().toJson(Arrays.asList(items)))
                .putExtra("MATCH_TITLE", title).putExtra("MATCH_SOURCE", "Src");
    }

    private ActivityController<PlayerActivity> start(Intent intent) {
        launched.add(Robolectric.buildActivity(PlayerActivity.class, intent).setup());
        return launched.get(launched.size() - 1);
    }

    private PlayerActivity launch(PlaybackItem... items) { return start(intent("A vs B", items)).get(); }

    private List<String> paths() {
        return requests.stream().map(RecordedRequest::getPath).toList();
    }

    private RecordedRequest await(String path) {
        Robo.waitFor(() -> paths().contains(path));
        // indexOf gives the first request to that path, so a later request to it is not returned.
        return requests.get(paths().indexOf(path));
    }

    private static String error(PlayerActivity a) {
        Robo.waitFor(() -> a.layoutError.getVisibility() == VISIBLE);
        return a.tvErrorMessage.getText().toString();
    }

    private static <T extends View> T view(PlayerActivity a, int id) { return a.playerView.findViewById(id); }
    private static String text(PlayerActivity a, int id) { return ((TextView) view(a, id)).getText().toString(); }
    private static String toast() { return ShadowToast.getTextOfLatestToast(); }

    private static void choose(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
    }

    @Test
    public void missingOrEmptyListToastsAndFinishes() {
        // No extra at all and an empty list take the same path: a toast, then finish during setup.
        for (Intent i : new Intent[] {new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class),
                intent("A vs B")}) {
            ShadowToast.reset();
            assertTrue(start(i).get().isFinishing());
            assertEquals("Không có dữ liệu luồng!", toast());
        }
    }

    @Test
    public void directItemPlaysItsUrlWithDefaultAgentUnderItsTitles() {
        PlayerActivity a = launch(item("/d/a.m3u8"));
        assertEquals("A vs B", text(a, R.id.tvMatchTitle));
        // The subtitle is the item name, the match title and the source, joined with a spaced
        // dash.
        assertEquals("/d/a.m3u8 - A vs B - Src", text(a, R.id.tvMatchSubtitle));
        RecordedRequest r = await("/d/a.m3u8");
        // A direct item is requested first, with no API call before it, using the default Mozilla
        // agent and no Referer.
        assertEquals("/d/a.m3u8", paths().get(0));
        assertTrue(r.getHeader("User-Agent").startsWith("Mozilla/5.0"));
        assertNull(r.getHeader("Referer"));
    }

    @Test
    public void apiItemPlaysFullHdOr1080ElseDefaultElseFirstLink() throws Exception {
        // The choice rule traced: /api/1 prefers full hd over its SD default, and /api/2 prefers
        // 1080p. /api/3 has neither and takes its default 720; /api/4 has neither and no default,
        // so it takes its first link A.
        api("/api/1", link("SD", "/q/sd.m3u8", true), link("full hd", "/q/fhd.m3u8", false));
        api("/api/2", link("SD", "/q/sd2.m3u8", true), link("1080p", "/q/1080.m3u8", false));
        api("/api/3", link("480", "/q/480.m3u8", false), link("720", "/q/720.m3u8", true));
        api("/api/4", link("A", "/q/a.m3u8", false), link("B", "/q/b.m3u8", false));
        launch(item("/api/1"), item("/api/2"), item("/api/3"), item("/api/4"));
        // Every playlist is refused, so each choice is followed by the next stream's API call.
        for (String chosen : List.of("/q/fhd.m3u8", "/q/1080.m3u8", "/q/720.m3u8", "/q/a.m3u8")) await(chosen);
        // distinct keeps each path once, so only the order of first requests is compared.
        assertEquals(List.of("/api/1", "/q/fhd.m3u8", "/api/2", "/q/1080.m3u8", "/api/3", "/q/720.m3u8",
                "/api/4", "/q/a.m3u8"), paths().stream().distinct().toList());
    }

    @Test
    public void devnullLinkSkipsToNextStreamOrShowsItsName() throws Exception {
        // A link URL containing devnull, in either letter case shown, is never requested. n1 skips
        // to n2, and n2, the last stream, shows its link's name as the error.
        api("/api/n1", link("HD", "/devnull/1.m3u8", true));
        api("/api/n2", link("Hết link", "/x/DevNull.m3u8", true));
        PlayerActivity a = launch(item("/api/n1"), item("/api/n2"));
        assertEquals("Hết link", error(a));
        // Only the two API calls appear, so neither playlist was fetched.
        assertEquals(List.of("/api/n1", "/api/n2"), paths());
    }

    @Test
    public void badDataOrFailedCallTriesNextStreamThenShowsError() {
        // The error shown is the last stream's. Bad then fail ends with the connection message;
        // fail then bad ends with the decode message, after a fallback toast.
        PlayerActivity a = launch(item("/bad/1"), item("/fail/2"));
        assertEquals("Lỗi kết nối máy chủ API nguồn.", error(a));
        PlayerActivity b = launch(item("/fail/3"), item("/bad/4"));
        assertEquals("Lỗi giải mã luồng.", error(b));
        assertEquals("Kết nối lỗi! Tự động thử luồng dự phòng...", toast());
        // An item whose URL cannot be requested fails like a dropped call.
        assertEquals("Lỗi kết nối máy chủ API nguồn.", error(launch(new PlaybackItem("x", "http://", false))));
    }

    @Test
    public void linkHeadersGoWithThePlaylistRequest() throws Exception {
        api("/api/h", link("HD", "/h/hd.m3u8", true, "[{\"key\":\"User-Agent\",\"value\":\"TestAgent/2\"},"
                + "{\"key\":\"Referer\",\"value\":\"https://ref.example/\"}]"));
        launch(item("/api/h"));
        RecordedRequest r = await("/h/hd.m3u8");
        // The link's User-Agent replaces the default instead of joining it, so exactly one value
        // is sent.
        assertEquals(List.of("TestAgent/2"), r.getHeaders().values("User-Agent"));
        assertEquals("https://ref.example/", r.getHeader("Referer"));
    }

    @Test
    public void playerErrorTriesNextStreamThenShowsDetailsAndRetryPlaysAgain() {
        PlayerActivity a = launch(item("/e/1.m3u8"), item("/e/2.m3u8"));
        // The 404 on the first playlist moves the player to the second with a fallback toast. The
        // second also fails and, being last, shows the details.
        await("/e/2.m3u8");
        assertEquals("Luồng quá tải! Tự động thử luồng dự phòng...", toast());
        assertEquals("/e/2.m3u8", a.player.getCurrentMediaItem().localConfiguration.uri.getPath());
        assertTrue(error(a).startsWith("Chi tiết: "));
        int before = requests.size();
        // Retry hides the error and must cause a new request.
        a.findViewById(R.id.btnRetryError).performClick();
        assertEquals(GONE, a.layoutError.getVisibility());
        Robo.waitFor(() -> requests.size() > before);
    }

    @Test
    public void bufferingShowsSpinnerAndReadyShowsPlayButtonAndClearsError() {
        PlayerActivity a = launch(item("/live/a.m3u8"));
        View play = view(a, R.id.btnExoPlayPause);
        View spinner = view(a, R.id.progressBarLoading);
        // stop puts the player idle and prepare puts it into buffering. The spinner follows each
        // state, and the play button is hidden while buffering.
        a.player.stop();
        assertEquals(GONE, spinner.getVisibility());
        play.setVisibility(VISIBLE);
        a.player.prepare();
        assertEquals(VISIBLE, spinner.getVisibility());
        assertEquals(GONE, play.getVisibility());
        a.layoutError.setVisibility(VISIBLE);
        // A fresh listener on the same views is fed STATE_READY directly, without waiting for the
        // stalled segment, and must reverse all three views.
        new PlayerEventListener(a, view(a, R.id.btnExoPlayPause), view(a, R.id.progressBarLoading))
                .onPlaybackStateChanged(Player.STATE_READY);
        assertEquals(GONE, spinner.getVisibility());
        assertEquals(VISIBLE, play.getVisibility());
        assertEquals(GONE, a.layoutError.getVisibility());
    }

    @Test
    public void qualityDialogOnlyWithSeveralLinksPlaysTheChoice() throws Exception {
        api("/api/one", link("HD", "/live/one.m3u8", true));
        api("/api/two", link("720", "/live/720.m3u8", true), link("480", "/live/480.m3u8", false));
        PlayerActivity one = launch(item("/api/one"));
        await("/live/one.m3u8");
        // With one link the quality button only toasts and opens no dialog.
        view(one, R.id.btnExoQuality).performClick();
        assertEquals("Không có tuỳ chọn chất lượng khác", toast());
        assertNull(ShadowDialog.getLatestDialog());
        PlayerActivity two = launch(item("/api/two"));
        await("/live/720.m3u8");
        View quality = view(two, R.id.btnExoQuality);
        assertEquals(VISIBLE, quality.getVisibility());
        quality.performClick();
        // Index 1 of the dialog is the 480 link, the second in the API reply.
        choose(1);
        await("/live/480.m3u8");
    }

    @Test
    public void commentatorButtonPlaysTheChosenStream() {
        // The commentator button shows only when there is more than one stream.
        assertEquals(GONE, view(launch(item("/live/s.m3u8")), R.id.btnExoBlv).getVisibility());
        PlayerActivity a = launch(item("/live/a.m3u8"), item("/live/b.m3u8"));
        View blv = view(a, R.id.btnExoBlv);
        assertEquals(VISIBLE, blv.getVisibility());
        await("/live/a.m3u8");
        blv.performClick();
        choose(1);
        // Choosing entry 1 sets the stream index at once, and then b is played.
        assertEquals(1, a.currentStreamIndex);
        await("/live/b.m3u8");
    }

    @Test
    public void aspectButtonCyclesFillZoomFit() {
        PlayerActivity a = launch(item("/live/a.m3u8"));
        int[] modes = new int[3];
        for (int i = 0; i < 3; i++) {
            view(a, R.id.btnExoAspectRatio).performClick();
            modes[i] = a.playerView.getResizeMode();
        }
        // Each click moves one step from the launch mode: fill, then zoom, then fit.
        assertArrayEquals(new int[] {RESIZE_MODE_FILL, RESIZE_MODE_ZOOM, RESIZE_MODE_FIT}, modes);
    }

    @Test
    public void centreKeyOnHiddenControllerShowsItAndIsConsumed() {
        PlayerActivity a = launch(item("/live/a.m3u8"));
        // PlayerView handles D-pad keys before its key listener, so the app's listener is called directly.
        View.OnKeyListener keys = ReflectionHelpers.getField(
                ReflectionHelpers.getField(a.playerView, "mListenerInfo"), "mOnKeyListener");
        KeyEvent centre = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        a.playerView.hideController();
        ShadowLooper.idleMainLooper();
        assertFalse(a.playerView.isControllerFullyVisible());
        // On a hidden controller the centre key is consumed and shows the controller; once it is
        // shown, the key is left for PlayerView.
        assertTrue(keys.onKey(a.playerView, KeyEvent.KEYCODE_DPAD_CENTER, centre));
        ShadowLooper.idleMainLooper();
        assertTrue(a.playerView.isControllerFullyVisible());
        assertFalse(keys.onKey(a.playerView, KeyEvent.KEYCODE_DPAD_CENTER, centre));
    }

    @Test
    public void pipKeepsPlayingWithoutControlsAndIsNotOfferedOnTv() {
        ActivityController<PlayerActivity> c = start(intent("A vs B", item("/live/a.m3u8")));
        PlayerActivity a = c.get();
        // Pausing outside picture-in-picture stops playback.
        c.pause();
        assertFalse(a.player.getPlayWhenReady());
        c.resume();
        a.player.play();
        View pip = view(a, R.id.btnExoPip);
        assertEquals(VISIBLE, pip.getVisibility());
        pip.performClick();
        assertTrue(a.isInPictureInPictureMode());
        // Inside picture-in-picture a pause keeps playWhenReady, and the mode change turns the
        // controller off.
        c.pause();
        assertTrue(a.player.getPlayWhenReady());
        a.onPictureInPictureModeChanged(true, new Configuration());
        assertFalse(a.playerView.getUseController());

        // In television UI mode, a newly launched player hides the picture-in-picture button.
        shadowOf((UiModeManager) a.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertEquals(GONE, view(launch(item("/live/a.m3u8")), R.id.btnExoPip).getVisibility());
    }

    @Test
    public void newIntentReplacesTheListAndStartsFromItsFirstItem() {
        ActivityController<PlayerActivity> c = start(intent("Old", item("/e/old.m3u8"), item("/live/old.m3u8")));
        PlayerActivity a = c.get();
        // The first item's 404 moves playback to index 1 before the new intent arrives.
        await("/live/old.m3u8");
        assertEquals(1, a.currentStreamIndex);
        a.player.seekTo(5000);
        // The new intent resets the index to 0, the position to 0 and the subtitle, then plays the
        // new first item.
        c.newIntent(intent("New", item("/live/x.m3u8"), item("/live/y.m3u8")));
        assertEquals(0, a.currentStreamIndex);
        assertEquals("the new match starts at its beginning", 0, a.player.getCurrentPosition());
        assertEquals("/live/x.m3u8 - New - Src", text(a, R.id.tvMatchSubtitle));
        await("/live/x.m3u8");
    }

    @Test
    public void backAndBackButtonFinish() {
        PlayerActivity a = launch(item("/live/a.m3u8"));
        // Both system back and the on-screen back button finish the activity.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(a.isFinishing());
        PlayerActivity b = launch(item("/live/a.m3u8"));
        view(b, R.id.btnExoBack).performClick();
        assertTrue(b.isFinishing());
    }
}
