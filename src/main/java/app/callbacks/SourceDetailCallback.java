/*
 * Turns a source-detail reply into one flat list for the channel grid and hands it to the UI
 * thread. Every outcome (call failure, 403, unreadable body or success) ends in exactly one
 * runOnUiThread post, and nothing on the UI side is touched before that post.
 */
package app.callbacks;

import com.google.gson.Gson;
import com.lanbemex.player.Group;
import com.lanbemex.player.HoiQuanResponse;
import com.lanbemex.player.MainActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Handles a source's detail reply for MainActivity.loadSourceDetail: each group becomes a header
 * String followed by its channels in the grid. A failed call, a 403 and a reply that is not a
 * HoiQuanResponse post MainMessageRunnable 4, 5 and 6. OkHttp calls these methods off the main
 * thread, so everything is posted through runOnUiThread.
 */
public final class SourceDetailCallback implements Callback {
    public final MainActivity activity;

    public SourceDetailCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        activity.runOnUiThread(new MainMessageRunnable(activity, 4));
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // The 403 case returns before the body is read, so the response is closed here to release
        // it.
        if (response.code() == 403) {
            response.close();
            activity.runOnUiThread(new MainMessageRunnable(activity, 5));
            return;
        }
        ResponseBody body = response.body();
        HoiQuanResponse detail;
        // Headers and channels share one list in group order. Groups of five and two channels give
        // nine items, with the headers at 0 and 6.
        List<Object> items = new ArrayList<>();
        try {
            // A missing body hands Gson null and it returns null, so the loop throws. That case, a
            // null group list, bad JSON and an IOException from reading the body all end in the
            // catch and become message 6, not onFailure.
            detail = new Gson().fromJson(body != null ? body.string() : null, HoiQuanResponse.class);
            for (Group group : detail.getGroups()) {
                items.add(group.getName());
                if (group.getChannels() != null) {
                    items.addAll(group.getChannels());
                }
            }
        } catch (Exception parseError) {
            activity.runOnUiThread(new MainMessageRunnable(activity, 6));
            return;
        }
        activity.runOnUiThread(() -> activity.showChannels(detail.getName(), items));
    }
}
