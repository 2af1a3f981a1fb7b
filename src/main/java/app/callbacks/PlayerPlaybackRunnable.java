/*
 * Acts on PlayerActivity's shared stream state. Kind 0 chooses a quality from currentQualityList
 * and starts HLS playback, and the other kinds handle failures. Every path that cannot play
 * advances currentStreamIndex, resets currentQualityIndex to -1 and calls playCurrentStream for
 * the next entry in streamList. When no entry is left, it shows layoutError with a message
 * instead. It touches views and activity fields directly, so it must run on the UI thread.
 */
package app.callbacks;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lanbemex.player.PlayerActivity;
import com.lanbemex.player.R;
import com.lanbemex.player.StreamLink;

import kotlin.text.StringsKt;

public final class PlayerPlaybackRunnable implements Runnable {

    public final int kind;
    public final PlayerActivity activity;

    public PlayerPlaybackRunnable(PlayerActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                ImageButton qualityButton = activity.playerView.findViewById(R.id.btnExoQuality);
                if (qualityButton != null) {
                    // The quality button is shown only when there are at least two qualities to
                    // choose between.
                    qualityButton.setVisibility(activity.currentQualityList.size() > 1 ? View.VISIBLE : View.GONE);
                }
                if (!activity.currentQualityList.isEmpty()) {
                    // Prefer a Full HD / 1080 quality, then the default one, else the first.
                    int validIdx = -1;
                    for (int i = 0; i < activity.currentQualityList.size(); i++) {
                        StreamLink candidate = activity.currentQualityList.get(i);
                        // This is a case-insensitive substring test. For example, names "720p",
                        // "1080p" and "Auto" pick index 1 even when "Auto" is marked default.
                        if (StringsKt.contains(candidate.getName(), "Full HD", true)
                                || StringsKt.contains(candidate.getName(), "1080", true)) {
                            validIdx = i;
                            break;
                        }
                    }
                    if (validIdx == -1) {
                        for (int i = 0; i < activity.currentQualityList.size(); i++) {
                            if (activity.currentQualityList.get(i).getDefault()) {
                                validIdx = i;
                                break;
                            }
                        }
                    }
                    if (validIdx == -1) validIdx = 0;
                    // A still-valid index from an earlier choice is kept; only -1 or an index past
                    // the end takes validIdx. For example, index 3 with a list of size 2 becomes
                    // validIdx.
                    if (activity.currentQualityIndex == -1
                            || activity.currentQualityIndex >= activity.currentQualityList.size()) {
                        activity.currentQualityIndex = validIdx;
                    }
                    StreamLink selectedQuality = activity.currentQualityList.get(activity.currentQualityIndex);
                    // A "devnull" URL means no playable link: try the next stream.
                    if (StringsKt.contains(selectedQuality.getUrl(), "devnull", true)) {
                        ProgressBar progressBar = activity.playerView.findViewById(R.id.progressBarLoading);
                        if (progressBar != null) progressBar.setVisibility(View.GONE);
                        // The index is incremented before the bound check, so after the last
                        // stream it equals streamList.size(). Resetting the quality index lets the
                        // next stream choose its own preferred quality.
                        activity.currentStreamIndex++;
                        if (activity.currentStreamIndex < activity.streamList.size()) {
                            activity.currentQualityIndex = -1;
                            activity.playCurrentStream();
                        } else {
                            // With no stream left, the unplayable quality's name is shown as the
                            // error text.
                            activity.tvErrorMessage.setText(selectedQuality.getName());
                            activity.layoutError.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // The selected quality's request headers are passed with its URL.
                        activity.startHlsPlayback(selectedQuality.getUrl(), selectedQuality.getRequestHeaders());
                    }
                } else {
                    // An empty quality list is handled like an unplayable stream, and the fixed
                    // message is shown once all streams are used.
                    ProgressBar progressBar = activity.playerView.findViewById(R.id.progressBarLoading);
                    if (progressBar != null) progressBar.setVisibility(View.GONE);
                    activity.currentStreamIndex++;
                    if (activity.currentStreamIndex < activity.streamList.size()) {
                        activity.currentQualityIndex = -1;
                        activity.playCurrentStream();
                    } else {
                        activity.tvErrorMessage.setText("Không tìm thấy link luồng.");
                        activity.layoutError.setVisibility(View.VISIBLE);
                    }
                }
                break;
            }
            // Kind 1 uses the same fallback as an empty list but shows its own fixed message when
            // no stream is left.
            case 1: {
                ProgressBar progressBar = activity.playerView.findViewById(R.id.progressBarLoading);
                if (progressBar != null) progressBar.setVisibility(View.GONE);
                activity.currentStreamIndex++;
                if (activity.currentStreamIndex < activity.streamList.size()) {
                    activity.currentQualityIndex = -1;
                    activity.playCurrentStream();
                } else {
                    activity.tvErrorMessage.setText("Lỗi giải mã luồng.");
                    activity.layoutError.setVisibility(View.VISIBLE);
                }
                break;
            }
            // The default kind also shows a toast before each retry and shows its own fixed
            // message after the last stream.
            default: {
                ProgressBar progressBar = activity.playerView.findViewById(R.id.progressBarLoading);
                if (progressBar != null) progressBar.setVisibility(View.GONE);
                activity.currentStreamIndex++;
                if (activity.currentStreamIndex < activity.streamList.size()) {
                    activity.currentQualityIndex = -1;
                    Toast.makeText(activity, "Kết nối lỗi! Tự động thử luồng dự phòng...", Toast.LENGTH_SHORT).show();
                    activity.playCurrentStream();
                } else {
                    activity.tvErrorMessage.setText("Lỗi kết nối máy chủ API nguồn.");
                    activity.layoutError.setVisibility(View.VISIBLE);
                }
                break;
            }
        }
    }
}
