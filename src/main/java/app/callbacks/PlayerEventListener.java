/*
 * Keeps the player's play button and loading spinner in step with the Media3 player, and falls
 * back to the next stream when playback fails. It reads and writes state owned by PlayerActivity:
 * the player, the controller view, the error layout and its text, the stream list and the current
 * stream and quality indexes. Three callbacks do real work: the is-playing change, the
 * playback-state change and the player error. All the other overrides forward to Player.Listener's
 * default methods, which are empty in Media3.
 */
package app.callbacks;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.DeviceInfo;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;

import com.lanbemex.player.PlayerActivity;
import com.lanbemex.player.R;

import java.util.List;

/**
 * playButton and loadingIndicator may be null and are checked before each use. layoutError and
 * tvErrorMessage are used without checks.
 */
public final class PlayerEventListener implements Player.Listener {
   public final PlayerActivity activity;
   public final ProgressBar loadingIndicator;
   public final ImageButton playButton;

   public PlayerEventListener(PlayerActivity activity, ImageButton playButton, ProgressBar loadingIndicator) {
      this.activity = activity;
      this.playButton = playButton;
      this.loadingIndicator = loadingIndicator;
   }

   @Override
   public void onAudioAttributesChanged(AudioAttributes audioAttributes) {
      Player.Listener.super.onAudioAttributesChanged(audioAttributes);
   }

   @Override
   public void onAudioSessionIdChanged(int audioSessionId) {
      Player.Listener.super.onAudioSessionIdChanged(audioSessionId);
   }

   @Override
   public void onAvailableCommandsChanged(Player.Commands availableCommands) {
      Player.Listener.super.onAvailableCommandsChanged(availableCommands);
   }

   @Override
   public void onCues(CueGroup cueGroup) {
      Player.Listener.super.onCues(cueGroup);
   }

   @Override
   public void onCues(List cues) {
      Player.Listener.super.onCues(cues);
   }

   @Override
   public void onDeviceInfoChanged(DeviceInfo deviceInfo) {
      Player.Listener.super.onDeviceInfoChanged(deviceInfo);
   }

   @Override
   public void onDeviceVolumeChanged(int volume, boolean muted) {
      Player.Listener.super.onDeviceVolumeChanged(volume, muted);
   }

   @Override
   public void onEvents(Player player, Player.Events events) {
      Player.Listener.super.onEvents(player, events);
   }

   @Override
   public void onIsLoadingChanged(boolean isLoading) {
      Player.Listener.super.onIsLoadingChanged(isLoading);
   }

   @Override
   public void onIsPlayingChanged(boolean isPlaying) {
      // While the player is buffering, isPlaying turns false as well. Returning here keeps the
      // button hidden, as onPlaybackStateChanged left it. Without this check, a move from READY to
      // BUFFERING would show the play icon on top of the spinner.
      if (this.activity.player != null && this.activity.player.getPlaybackState() == Player.STATE_BUFFERING) {
         return;
      }

      if (this.playButton != null) {
         this.playButton.setVisibility(View.VISIBLE);
      }

      if (this.playButton != null) {
         int iconRes;
         // The icon shows the action the button would take: pause while playing, play otherwise.
         if (isPlaying) {
            iconRes = R.drawable.ic_pause_circle;
         } else {
            iconRes = R.drawable.ic_play_circle;
         }

         this.playButton.setImageResource(iconRes);
      }

      // The button takes focus only when the controls are fully on screen, so focus is never moved
      // to a hidden control.
      if (this.activity.playerView.isControllerFullyVisible() && this.playButton != null) {
         this.playButton.requestFocus();
      }
   }

   @Override
   public void onLoadingChanged(boolean isLoading) {
      Player.Listener.super.onLoadingChanged(isLoading);
   }

   @Override
   public void onMaxSeekToPreviousPositionChanged(long maxSeekToPreviousPositionMs) {
      Player.Listener.super.onMaxSeekToPreviousPositionChanged(maxSeekToPreviousPositionMs);
   }

   @Override
   public void onMediaItemTransition(MediaItem mediaItem, int reason) {
      Player.Listener.super.onMediaItemTransition(mediaItem, reason);
   }

   @Override
   public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
      Player.Listener.super.onMediaMetadataChanged(mediaMetadata);
   }

   @Override
   public void onMetadata(Metadata metadata) {
      Player.Listener.super.onMetadata(metadata);
   }

   @Override
   public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
      Player.Listener.super.onPlayWhenReadyChanged(playWhenReady, reason);
   }

   @Override
   public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
      Player.Listener.super.onPlaybackParametersChanged(playbackParameters);
   }

   @Override
   public void onPlaybackStateChanged(int state) {
      // BUFFERING shows the spinner and hides the button. READY hides the spinner and the error
      // layout and shows the button. IDLE and ENDED fall through to the end and only hide the
      // spinner. Any other value does nothing.
      if (state != Player.STATE_IDLE) {
         if (state == Player.STATE_BUFFERING) {
            if (this.loadingIndicator != null) {
               this.loadingIndicator.setVisibility(View.VISIBLE);
            }

            if (this.playButton != null) {
               this.playButton.setVisibility(View.GONE);
            }
            return;
         } else if (state == Player.STATE_READY) {
            if (this.loadingIndicator != null) {
               this.loadingIndicator.setVisibility(View.GONE);
            }

            View errorLayout = activity.layoutError;
            // A stream that reaches READY clears the error panel that may have been shown for an
            // earlier failure.
            errorLayout.setVisibility(View.GONE);
            if (this.playButton != null) {
               this.playButton.setVisibility(View.VISIBLE);
            }

            // The icon is read from the player's live isPlaying value. So READY with playback
            // paused shows the play icon.
            boolean isPlaying = activity.player != null && activity.player.isPlaying();
            if (this.playButton != null) {
               this.playButton.setImageResource(isPlaying ? R.drawable.ic_pause_circle : R.drawable.ic_play_circle);
            }
            return;
         } else if (state != Player.STATE_ENDED) {
            // Any state value other than the four handled ones leaves the UI unchanged.
            return;
         }
      }

      // Idle or ended: only the loading indicator is hidden
      if (this.loadingIndicator != null) {
         this.loadingIndicator.setVisibility(View.GONE);
      }
   }

   @Override
   public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
      Player.Listener.super.onPlaybackSuppressionReasonChanged(playbackSuppressionReason);
   }

   @Override
   public void onPlayerError(PlaybackException error) {
      if (this.loadingIndicator != null) {
         this.loadingIndicator.setVisibility(View.GONE);
      }

      // Fall back to the next stream; the error is shown once every stream has failed
      PlayerActivity playerActivity = this.activity;
      // The index is advanced before the bounds check. For example, with two streams, a failure on
      // stream 0 moves to 1 and retries. A failure on stream 1 moves to 2, and because 2 is not
      // less than 2, the error panel is shown.
      ++playerActivity.currentStreamIndex;
      if (playerActivity.currentStreamIndex < playerActivity.streamList.size()) {
         // The quality index is set to -1 before the next stream is played, so the choice made for
         // the failed stream is not carried over.
         playerActivity.currentQualityIndex = -1;
         Toast.makeText(playerActivity, "Luồng quá tải! Tự động thử luồng dự phòng...", Toast.LENGTH_SHORT).show();
         // Playback restarts on the new index. Further errors come back here and move through the
         // list in order.
         playerActivity.playCurrentStream();
      } else {
         // The detail text comes from the cause's message when there is one. Otherwise it falls
         // back to the error code name, for example ERROR_CODE_IO_NETWORK_CONNECTION_FAILED.
         Throwable throwable = error.getCause();
         String message;
         if (throwable != null) {
            message = throwable.getMessage();
            if (message == null) {
               message = error.getErrorCodeName();
            }
         } else {
            message = error.getErrorCodeName();
         }

         TextView textView = playerActivity.tvErrorMessage;
         // The detail line comes first, then a fixed line saying that no stream is available.
         textView.setText("Chi tiết: " + message + "\nTất cả các luồng đều không khả dụng lúc này.");

         View errorLayout = playerActivity.layoutError;
         errorLayout.setVisibility(View.VISIBLE);
      }
   }

   @Override
   public void onPlayerErrorChanged(PlaybackException error) {
      Player.Listener.super.onPlayerErrorChanged(error);
   }

   @Override
   public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
      Player.Listener.super.onPlayerStateChanged(playWhenReady, playbackState);
   }

   @Override
   public void onPlaylistMetadataChanged(MediaMetadata mediaMetadata) {
      Player.Listener.super.onPlaylistMetadataChanged(mediaMetadata);
   }

   @Override
   public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
      Player.Listener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);
   }

   @Override
   public void onPositionDiscontinuity(int reason) {
      Player.Listener.super.onPositionDiscontinuity(reason);
   }

   @Override
   public void onRenderedFirstFrame() {
      Player.Listener.super.onRenderedFirstFrame();
   }

   @Override
   public void onRepeatModeChanged(int repeatMode) {
      Player.Listener.super.onRepeatModeChanged(repeatMode);
   }

   @Override
   public void onSeekBackIncrementChanged(long seekBackIncrementMs) {
      Player.Listener.super.onSeekBackIncrementChanged(seekBackIncrementMs);
   }

   @Override
   public void onSeekForwardIncrementChanged(long seekForwardIncrementMs) {
      Player.Listener.super.onSeekForwardIncrementChanged(seekForwardIncrementMs);
   }

   @Override
   public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
      Player.Listener.super.onShuffleModeEnabledChanged(shuffleModeEnabled);
   }

   @Override
   public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
      Player.Listener.super.onSkipSilenceEnabledChanged(skipSilenceEnabled);
   }

   @Override
   public void onSurfaceSizeChanged(int width, int height) {
      Player.Listener.super.onSurfaceSizeChanged(width, height);
   }

   @Override
   public void onTimelineChanged(Timeline timeline, int reason) {
      Player.Listener.super.onTimelineChanged(timeline, reason);
   }

   @Override
   public void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {
      Player.Listener.super.onTrackSelectionParametersChanged(parameters);
   }

   @Override
   public void onTracksChanged(Tracks tracks) {
      Player.Listener.super.onTracksChanged(tracks);
   }

   @Override
   public void onVideoSizeChanged(VideoSize videoSize) {
      Player.Listener.super.onVideoSizeChanged(videoSize);
   }

   @Override
   public void onVolumeChanged(float volume) {
      Player.Listener.super.onVolumeChanged(volume);
   }
}
