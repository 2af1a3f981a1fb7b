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
import androidx.media3.common.i_2;
import androidx.media3.common.text.CueGroup;

import com.lanbemex.player.PlayerActivity;
import com.lanbemex.player.R;

import java.util.List;

/**
 * Keeps the play/pause button, the loading indicator and the error layout in step with the player,
 * and on a playback error moves on to the next entry of activity.streamList. The button and the
 * indicator may be null and every use checks them, but the activity's error views and player view
 * are used unchecked.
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
      i_2.a(this, audioAttributes);
   }

   @Override
   public void onAudioSessionIdChanged(int audioSessionId) {
      i_2.b(this, audioSessionId);
   }

   @Override
   public void onAvailableCommandsChanged(Player.Commands availableCommands) {
      i_2.c(this, availableCommands);
   }

   @Override
   public void onCues(CueGroup cueGroup) {
      i_2.d(this, cueGroup);
   }

   @Override
   public void onCues(List cues) {
      i_2.e(this, cues);
   }

   @Override
   public void onDeviceInfoChanged(DeviceInfo deviceInfo) {
      i_2.f(this, deviceInfo);
   }

   @Override
   public void onDeviceVolumeChanged(int volume, boolean muted) {
      i_2.g(this, volume, muted);
   }

   @Override
   public void onEvents(Player player, Player.Events events) {
      i_2.h(this, player, events);
   }

   @Override
   public void onIsLoadingChanged(boolean isLoading) {
      i_2.i(this, isLoading);
   }

   @Override
   public void onIsPlayingChanged(boolean isPlaying) {
      // While buffering, isPlaying turns false. Returning here keeps the button hidden by the
      // buffering branch of onPlaybackStateChanged, rather than showing a play icon during a
      // stall.
      if (this.activity.player != null && this.activity.player.getPlaybackState() == Player.STATE_BUFFERING) {
         return;
      }

      if (this.playButton != null) {
         this.playButton.setVisibility(View.VISIBLE);
      }

      if (this.playButton != null) {
         int iconRes;
         if (isPlaying) {
            iconRes = R.drawable.ic_pause_circle;
         } else {
            iconRes = R.drawable.ic_play_circle;
         }

         this.playButton.setImageResource(iconRes);
      }

      // Focus moves to the button only when the controller is fully visible, so focus never lands
      // on a control the user cannot see.
      if (this.activity.playerView.isControllerFullyVisible() && this.playButton != null) {
         this.playButton.requestFocus();
      }
   }

   @Override
   public void onLoadingChanged(boolean isLoading) {
      i_2.k(this, isLoading);
   }

   @Override
   public void onMaxSeekToPreviousPositionChanged(long maxSeekToPreviousPositionMs) {
      i_2.l(this, maxSeekToPreviousPositionMs);
   }

   @Override
   public void onMediaItemTransition(MediaItem mediaItem, int reason) {
      i_2.m(this, mediaItem, reason);
   }

   @Override
   public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
      i_2.n(this, mediaMetadata);
   }

   @Override
   public void onMetadata(Metadata metadata) {
      i_2.o(this, metadata);
   }

   @Override
   public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
      i_2.p(this, playWhenReady, reason);
   }

   @Override
   public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
      i_2.q(this, playbackParameters);
   }

   @Override
   public void onPlaybackStateChanged(int state) {
      // BUFFERING shows the indicator and hides the button. READY hides the indicator and the
      // error layout and shows the button. IDLE and ENDED only hide the indicator. Any other value
      // changes nothing.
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

            PlayerActivity activity = this.activity;
            // READY also clears an error layout left visible by an earlier failure.
            View errorLayout = activity.layoutError;
            errorLayout.setVisibility(View.GONE);
            if (this.playButton != null) {
               this.playButton.setVisibility(View.VISIBLE);
            }

            PlayerActivity activity2 = this.activity;
            // The icon is recomputed here because onIsPlayingChanged returns early while
            // buffering. A null player gives the play icon.
            boolean isPlaying = activity2.player != null && activity2.player.isPlaying();
            if (this.playButton != null) {
               this.playButton.setImageResource(isPlaying ? R.drawable.ic_pause_circle : R.drawable.ic_play_circle);
            }
            return;
         } else if (state != Player.STATE_ENDED) {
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
      i_2.s(this, playbackSuppressionReason);
   }

   @Override
   public void onPlayerError(PlaybackException error) {
      // Hidden on every error, whether a retry follows or not.
      if (this.loadingIndicator != null) {
         this.loadingIndicator.setVisibility(View.GONE);
      }

      // Fall back to the next stream; the error is shown once every stream has failed
      PlayerActivity playerActivity = this.activity;
      // The index is advanced before the bounds check. With three streams, an error on index 2
      // makes it 3, which is not below 3, so the error layout is shown. With an empty list, the
      // first error goes straight to the error layout.
      ++playerActivity.currentStreamIndex;
      if (playerActivity.currentStreamIndex < playerActivity.streamList.size()) {
         // The quality index belongs to the failed stream, so it is reset to -1 before the next
         // stream starts.
         playerActivity.currentQualityIndex = -1;
         Toast.makeText(playerActivity, "Luồng quá tải! Tự động thử luồng dự phòng...", Toast.LENGTH_SHORT).show();
         playerActivity.playCurrentStream();
      } else {
         // The message shown is the cause's message, or the error code name when there is no cause
         // or the cause has no message.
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
         textView.setText("Chi tiết: " + message + "\nTất cả các luồng đều không khả dụng lúc này.");

         View errorLayout = playerActivity.layoutError;
         errorLayout.setVisibility(View.VISIBLE);
      }
   }

   @Override
   public void onPlayerErrorChanged(PlaybackException error) {
      i_2.u(this, error);
   }

   @Override
   public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
      i_2.v(this, playWhenReady, playbackState);
   }

   @Override
   public void onPlaylistMetadataChanged(MediaMetadata mediaMetadata) {
      i_2.w(this, mediaMetadata);
   }

   @Override
   public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
      i_2.y(this, oldPosition, newPosition, reason);
   }

   @Override
   public void onPositionDiscontinuity(int reason) {
      i_2.x(this, reason);
   }

   @Override
   public void onRenderedFirstFrame() {
      i_2.z(this);
   }

   @Override
   public void onRepeatModeChanged(int repeatMode) {
      i_2.A(this, repeatMode);
   }

   @Override
   public void onSeekBackIncrementChanged(long seekBackIncrementMs) {
      i_2.B(this, seekBackIncrementMs);
   }

   @Override
   public void onSeekForwardIncrementChanged(long seekForwardIncrementMs) {
      i_2.C(this, seekForwardIncrementMs);
   }

   @Override
   public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
      i_2.D(this, shuffleModeEnabled);
   }

   @Override
   public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
      i_2.E(this, skipSilenceEnabled);
   }

   @Override
   public void onSurfaceSizeChanged(int width, int height) {
      i_2.F(this, width, height);
   }

   @Override
   public void onTimelineChanged(Timeline timeline, int reason) {
      i_2.G(this, timeline, reason);
   }

   @Override
   public void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {
      i_2.H(this, parameters);
   }

   @Override
   public void onTracksChanged(Tracks tracks) {
      i_2.I(this, tracks);
   }

   @Override
   public void onVideoSizeChanged(VideoSize videoSize) {
      i_2.J(this, videoSize);
   }

   @Override
   public void onVolumeChanged(float volume) {
      i_2.K(this, volume);
   }
}
