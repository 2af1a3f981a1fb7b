/*
 * Parses the stream API reply off the main thread and hands its links to PlayerActivity on the UI
 * thread. The status code is not checked, so only whether the body yields a link list decides
 * between the play path and the error path.
 */
package app.callbacks;

import com.google.gson.Gson;
import com.lanbemex.player.PlayerActivity;
import com.lanbemex.player.RemoteStreamResponse;
import com.lanbemex.player.StreamLink;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Handles the stream API reply for PlayerActivity.fetchStreamHeadersAndUrl: its stream links
 * become the quality list and PlayerPlaybackRunnable 0 plays one. A reply that is not a
 * RemoteStreamResponse goes to PlayerPlaybackRunnable 1, a failed call to 2.
 */
public final class StreamResponseCallback implements Callback {
    public final PlayerActivity activity;

    public StreamResponseCallback(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        activity.runOnUiThread(new PlayerPlaybackRunnable(activity, 2));
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        ResponseBody body = response.body();
        List<StreamLink> links;
        try {
            // A null body makes Gson return null, so getStreamLinks throws. Like bad JSON, that
            // ends as null links. An empty list is not null and goes on to runnable 0.
            links = new Gson().fromJson(body != null ? body.string() : null, RemoteStreamResponse.class).getStreamLinks();
        } catch (Exception parseError) {
            links = null;
        }
        if (links == null) {
            activity.runOnUiThread(new PlayerPlaybackRunnable(activity, 1));
            return;
        }
        // links is assigned twice, so the lambda needs this single-assignment copy.
        List<StreamLink> qualities = links;
        activity.runOnUiThread(() -> {
            // The list is stored on the UI thread before runnable 0 runs inline in the same post,
            // so that runnable always sees it.
            activity.currentQualityList = qualities;
            new PlayerPlaybackRunnable(activity, 0).run();
        });
    }
}
