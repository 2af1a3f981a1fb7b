/*
 * Drives MainActivity under Robolectric against a MockWebServer that answers by request path and
 * records every request. Each test builds a master JSON of named source URLs, launches the
 * activity with it, and then waits. Robo.waitFor polls for work done on OkHttp's threads, and
 * idling ShadowLooper runs what that work posted to the main looper. The requests list is
 * copy-on-write because the dispatcher adds to it on server threads while the test reads it.
 */
package com.lanbemex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import app.callbacks.MatchViewHolder;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The main screen: tabs, the source grid, channel to player, side menu, D-pad and exit dialog. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Labels for channel 1 only: a top-left label with a valid colour, a bottom-right one whose
     * colour does not parse, and two centre labels. The grid test expects the mixed spellings
     * Top-Left and bottom_right to reach their corners, and the bad colour to become gray.
     */
    private static final String LABELS = "[{\"text\":\"LIVE\",\"color\":\"#E53935\",\"position\":\"Top-Left\"},"
            + "{\"text\":\"HD\",\"color\":\"notacolor\",\"position\":\"bottom_right\"},"
            + "{\"text\":\"A\",\"color\":\"#00FF00\",\"position\":\"center\"},{\"text\":\"B\",\"color\":\"#0000FF\",\"position\":\"center\"}]";
    /**
     * Four streams per channel, traced in the click test. BLV 1 has only remote_data, so its API
     * url goes out with false. BLV 2 marks link b as default and uses it. BLV 3 has no default, so
     * its first link c is used. none has neither kind of URL and is dropped, leaving three items.
     */
    private static final String STREAMS = "[{\"name\":\"BLV 1\",\"remote_data\":{\"url\":\"http://x/api\"}},"
            + "{\"name\":\"BLV 2\",\"stream_links\":[{\"name\":\"a\",\"url\":\"http://x/a\"},{\"name\":\"b\",\"url\":\"http://x/b\",\"default\":true}]},"
            + "{\"name\":\"BLV 3\",\"stream_links\":[{\"name\":\"c\",\"url\":\"http://x/c\"},{\"name\":\"d\",\"url\":\"http://x/d\"}]},{\"name\":\"none\"}]";
    private final MockWebServer server = new MockWebServer();
    private final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Every channel holds one source with one content whose streams are STREAMS; only channel 1
     * carries LABELS, and the rest get an empty label list.
     */
    private static String channel(int n) {
        return "{\"name\":\"Kênh " + n + "\",\"labels\":" + (n == 1 ? LABELS : "[]")
                + ",\"sources\":[{\"name\":\"S\",\"contents\":[{\"name\":\"C\",\"streams\":" + STREAMS + "}]}]}";
    }

    private static String source(String name, int... groupSizes) {
        StringBuilder groups = new StringBuilder();
        // n runs across groups so channel numbers continue. Sizes 5 and 2 give Kênh 1 to 5 under
        // Nhóm 5 and Kênh 6 and 7 under Nhóm 2, since a group is named after its size.
        int n = 0;
        for (int size : groupSizes) {
            groups.append(groups.length() > 0 ? "," : "").append("{\"name\":\"Nhóm ").append(size).append("\",\"channels\":[");
            for (int i = 0; i < size; i++) {
                groups.append(i > 0 ? "," : "").append(channel(++n));
            }
            groups.append("]}");
        }
        return "{\"id\":\"1\",\"name\":\"" + name + "\",\"groups\":[" + groups + "]}";
    }

    @Before
    public void start() throws Exception {
        // A TV's D-pad: no touch mode, so focusable views take focus.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                try {
                    switch (request.getPath()) {
                        // /one is served as Robo.encrypt ciphertext and /two as plain JSON; both
                        // carry groups built by source.
                        case "/one": return new MockResponse().setBody(Robo.encrypt(source("Nguồn 1", 5, 2)));
                        case "/two": return new MockResponse().setBody(source("Nguồn 2", 1));
                        case "/forbidden": return new MockResponse().setResponseCode(403);
                        // Two channels: L with an image URL pointing back at /logo.png on this
                        // server, and P with no image at all.
                        case "/logos": return new MockResponse().setBody("{\"name\":\"L\",\"groups\":[{\"name\":\"G\",\"channels\":"
                                + "[{\"name\":\"L\",\"image\":{\"url\":\"" + server.url("/logo.png") + "\"}},{\"name\":\"P\"}]}]}");
                        case "/logo.png": return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(Path.of("stubs/data/logos/red.png"))));
                        // Any other path, /bad among them, gets a body that is not JSON, which the
                        // source load must reject.
                        default: return new MockResponse().setBody("garbage");
                    }
                } catch (Exception e) {
                    // dispatch cannot throw checked exceptions, so a failed encrypt or file read
                    // is rethrown as an AssertionError.
                    throw new AssertionError(e);
                }
            }
        });
        server.start();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    private String master(String... paths) {
        StringBuilder sources = new StringBuilder();
        for (String path : paths) {
            // A path starting with http is used as given, so a test can list a malformed or
            // unreachable URL. The source name is always the raw path, which is why tab 1 reads
            // /two.
            String url = path.startsWith("http") ? path : server.url(path).toString();
            sources.append(sources.length() > 0 ? "," : "").append("{\"name\":\"").append(path).append("\",\"url\":\"").append(url).append("\"}");
        }
        return "{\"sources\":[" + sources + "]}";
    }

    private void launch(String masterJson) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("MASTER_JSON", masterJson);
        // setup takes the activity through create, start, resume and visible, so the first tab's
        // load starts during launch without any selection.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    private TabLayout tabs() {
        return activity.findViewById(R.id.tabLayoutSources);
    }

    private void awaitRequests(int count) {
        // The check is at least, not exactly, because later calls such as a logo fetch may already
        // have arrived.
        Robo.waitFor(() -> requests.size() >= count);
    }

    /** Loads the grid of /one: groups of five and two channels, each under its header. */
    private RecyclerView loadGrid() {
        launch(master("/one", "/two"));
        Robo.waitFor(() -> activity.rvTvGrid.getAdapter() != null);
        // Waiting for the adapter does not wait for layout; idling the main looper lets the rows
        // be laid out so view holders can be looked up by position.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        return activity.rvTvGrid;
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    @Test
    public void oneTabPerSourceAndSelectingLoadsIt() {
        launch(master("/one", "/two"));
        assertEquals(2, tabs().getTabCount());
        assertEquals("/two", tabs().getTabAt(1).getText().toString());
        // The first tab loads on its own: the first recorded request is /one, and it carries the
        // signature and version headers.
        awaitRequests(1);
        assertEquals("/one", requests.get(0).getPath());
        assertEquals("BOGUS_HASH", requests.get(0).getHeader("X-LanbeMex-Signature"));
        assertEquals("1.1.6", requests.get(0).getHeader("X-LanbeMex-Version"));
        tabs().getTabAt(1).select();
        awaitRequests(2);
        // Selecting the already selected tab loads it again, so a third request, for /two, must
        // arrive.
        tabs().getTabAt(1).select();
        awaitRequests(3);
        assertEquals("/two", requests.get(2).getPath());

        // sources is a string instead of an array, so the master config is rejected with a toast.
        launch("{\"sources\":\"none\"}");
        assertEquals("Lỗi nạp cấu hình: Cấu trúc JSON không hợp lệ!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sourceReplyFillsTheGridWithHeadersAndLabelledCards() {
        RecyclerView grid = loadGrid();
        RecyclerView.Adapter<?> adapter = grid.getAdapter();
        // Two headers plus five and two channels give nine items. The headers sit at 0 and 6 (1 +
        // 5) and take view type 0 and span 4; the cards take type 1 and span 1.
        assertEquals(9, adapter.getItemCount());
        GridLayoutManager.SpanSizeLookup spans = ((GridLayoutManager) grid.getLayoutManager()).getSpanSizeLookup();
        for (int position = 0; position < 9; position++) {
            boolean header = position == 0 || position == 6;
            assertEquals(header ? 0 : 1, adapter.getItemViewType(position));
            assertEquals(header ? 4 : 1, spans.getSpanSize(position));
        }
        TextView header = grid.findViewHolderForAdapterPosition(6).itemView.findViewById(R.id.tvGroupHeader);
        assertEquals("Nhóm 2", header.getText().toString());

        MatchViewHolder card = (MatchViewHolder) grid.findViewHolderForAdapterPosition(1);
        assertEquals(View.VISIBLE, card.topLeftLabel.getVisibility());
        assertEquals("LIVE", card.topLeftLabel.getText().toString());
        assertEquals(Color.parseColor("#E53935"), colorOf(card.topLeftLabel));
        assertEquals(View.GONE, card.topRightLabel.getVisibility());
        // notacolor does not parse, so the bottom-right label falls back to gray.
        assertEquals(Color.GRAY, colorOf(card.bottomRightLabel));
        assertEquals(2, card.centerLabels.getChildCount());
        assertEquals("B", ((TextView) card.centerLabels.getChildAt(1)).getText().toString());
        // Channel 2 has an empty label list, so its labels are hidden.
        assertEquals(View.GONE, ((MatchViewHolder) grid.findViewHolderForAdapterPosition(2)).topLeftLabel.getVisibility());
    }

    private static int colorOf(View view) {
        return ((GradientDrawable) view.getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void reboundCardWithoutALogoDropsThePreviousLogo() {
        launch(master("/logos"));
        Robo.waitFor(() -> activity.rvTvGrid.getAdapter() != null);
        idle(100);
        MatchViewHolder card = (MatchViewHolder) activity.rvTvGrid.findViewHolderForAdapterPosition(1);
        Robo.waitFor(() -> card.logoView.getDrawable() != null);
        ((ChannelAdapter) activity.rvTvGrid.getAdapter()).onBindViewHolder(card, 2);
        assertNull(card.logoView.getDrawable());
    }

    @Test
    public void sourceErrorsShowTheirToasts() {
        // A URL that OkHttp can't request fails as a connection error, and the others still load.
        launch(master("/forbidden", "http://", "/bad", "http://127.0.0.1:1/down"));
        // /forbidden is tab 0 and loads at launch; its 403 gives the version toast.
        Robo.waitFor(() -> "Phiên bản ứng dụng không hợp lệ!".equals(ShadowToast.getTextOfLatestToast()));
        tabs().getTabAt(1).select();
        // This is checked straight after select, with no wait, so the malformed URL's toast
        // appears within the selection itself.
        assertEquals("Lỗi kết nối nguồn!", ShadowToast.getTextOfLatestToast());
        tabs().getTabAt(2).select();
        Robo.waitFor(() -> "Lỗi giải mã dữ liệu nguồn!".equals(ShadowToast.getTextOfLatestToast()));
        tabs().getTabAt(3).select();
        // The unreachable address ends in the same connection-error toast as the malformed one.
        Robo.waitFor(() -> "Lỗi kết nối nguồn!".equals(ShadowToast.getTextOfLatestToast()));
        // No source ever loaded, so the grid never got an adapter.
        assertEquals(null, activity.rvTvGrid.getAdapter());
    }

    @Test
    public void clickingAChannelOpensThePlayerWithItsStreams() {
        // Position 1 is the first card, Kênh 1 of source Nguồn 1. The player gets the title, the
        // source name and its streams as a JSON list of PlaybackItem.
        loadGrid().findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("Kênh 1", player.getStringExtra("MATCH_TITLE"));
        assertEquals("Nguồn 1", player.getStringExtra("MATCH_SOURCE"));
        List<PlaybackItem> items = new Gson().fromJson(player.getStringExtra("STREAM_LIST_JSON"),
                new TypeToken<List<PlaybackItem>>() {}.getType());
        assertEquals(List.of(new PlaybackItem("BLV 1", "http://x/api", false), new PlaybackItem("BLV 2", "http://x/b", true),
                new PlaybackItem("BLV 3", "http://x/c", true)), items);
    }

    @Test
    public void sideMenuThemeRefreshCacheAndVersion() {
        RecyclerView grid = loadGrid();
        activity.findViewById(R.id.btnOpenMenu).performClick();
        Robo.waitFor(() -> {
            // The drawer only advances its slide when computeScroll runs, so each poll calls it by
            // hand.
            activity.drawerLayoutMain.computeScroll(); // the drawer slides as it is drawn
            return activity.drawerLayoutMain.isDrawerOpen(GravityCompat.END);
        });
        assertEquals("Phiên bản: v1.1.6", ((TextView) activity.findViewById(R.id.tvVersion)).getText().toString());

        ((Switch) activity.findViewById(R.id.switchTheme)).setChecked(true);
        // Turning the switch on applies the light theme at once. The drawer background changes,
        // visible headers recolour after an idle, and the choice is stored in AppPrefs, so
        // recreate restores both the switch and its label.
        assertEquals(Color.parseColor("#F8FAFC"), ((ColorDrawable) activity.drawerLayoutMain.getBackground()).getColor());
        idle(100);
        TextView header = grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvGroupHeader);
        assertEquals(Color.parseColor("#1E293B"), header.getCurrentTextColor());
        assertTrue(activity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getBoolean("LIGHT_THEME_ACTIVE", false));
        controller.recreate();
        activity = controller.get();
        assertTrue(((Switch) activity.findViewById(R.id.switchTheme)).isChecked());
        assertEquals("Chủ đề Tối", ((TextView) activity.findViewById(R.id.tvThemeLabel)).getText().toString());

        Robo.waitFor(() -> activity.rvTvGrid.getAdapter() != null);
        int before = requests.size();
        // Refresh must rebuild the same two tabs, not append new ones, and reload the current
        // source once. Selecting tab 1 adds one more request, and the idle before the exact count
        // catches any extra load.
        activity.findViewById(R.id.btnRefresh).performClick();
        assertEquals(2, tabs().getTabCount());
        assertEquals("Đang làm mới dữ liệu...", ShadowToast.getTextOfLatestToast());
        tabs().getTabAt(1).select();
        awaitRequests(before + 2);
        idle(300);
        assertEquals("one load on refresh, one on selecting", before + 2, requests.size());
        activity.findViewById(R.id.btnClearCache).performClick();
        assertTrue(ShadowToast.showedToast("Đang dọn dẹp hệ thống..."));
        // The second toast comes after background work, so it is polled for rather than asserted
        // at once.
        Robo.waitFor(() -> ShadowToast.showedToast("Đã xóa sạch bộ nhớ đệm!"));
    }

    private int press(int keyCode) {
        // The key must be consumed. The result is the focused card's adapter position, or -1 when
        // focus is outside the grid.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        idle(100);
        View focused = activity.rvTvGrid.getFocusedChild();
        return focused == null ? -1 : activity.rvTvGrid.getChildAdapterPosition(focused);
    }

    @Test
    public void dpadMovesBetweenTabsAndGroupsKeepingTheColumn() {
        RecyclerView grid = loadGrid();
        // The tabs start focused. Down skips header 0 and lands on position 1, which grows to 1.05
        // once its focus animation has run.
        assertTrue(tabs().hasFocus());
        assertEquals(1, press(KeyEvent.KEYCODE_DPAD_DOWN));
        View first = grid.findViewHolderForAdapterPosition(1).itemView;
        idle(300);
        assertEquals(1.05f, first.getScaleX(), 0.001f);

        grid.findViewHolderForAdapterPosition(3).itemView.requestFocus();
        // Down from 3 lands on 5, the only card left in the first group, and Down again lands on
        // 7, past header 6. Up from 8 returns to 5, and Up from 2, on the first row, leaves the
        // grid for tab 0.
        assertEquals(5, press(KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(7, press(KeyEvent.KEYCODE_DPAD_DOWN));
        grid.findViewHolderForAdapterPosition(8).itemView.requestFocus();
        assertEquals(5, press(KeyEvent.KEYCODE_DPAD_UP));
        grid.findViewHolderForAdapterPosition(2).itemView.requestFocus();
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(tabs().getTabAt(0).view.isFocused());
    }

    @Test
    public void backShowsTheExitDialog() {
        launch(master("/one"));
        activity.getOnBackPressedDispatcher().onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View cancel = dialog.findViewById(R.id.btnCancelExit);
        View confirm = dialog.findViewById(R.id.btnConfirmExit);
        // Left and Right swap the buttons; Up and Down are held.
        assertEquals(confirm.getId(), cancel.getNextFocusRightId());
        assertEquals(confirm.getId(), cancel.getNextFocusLeftId());
        assertEquals(cancel.getId(), confirm.getNextFocusRightId());
        assertTrue(cancel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
        assertTrue(cancel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
        cancel.performClick();
        assertFalse(dialog.isShowing());

        activity.getOnBackPressedDispatcher().onBackPressed();
        View exit = ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmExit);
        // System.exit is caught by a SecurityManager that throws on checkExit. checkPermission is
        // overridden to allow everything, so installing this manager and restoring the previous
        // one in finally are not refused.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            exit.performClick();
            fail("the app did not exit");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        // The activity was already finishing when exit threw, so finish is called before exit.
        assertTrue(activity.isFinishing());
    }
}
