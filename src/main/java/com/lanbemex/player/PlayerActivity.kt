/*
 * Plays one match's HLS streams from a list passed as JSON in the launching or re-delivered
 * intent. Once the list is parsed, playCurrentStream takes the item at currentStreamIndex. Direct
 * items go straight to startHlsPlayback; other items are first requested through apiClient, with
 * the response handed to StreamResponseCallback. The stream list, current stream index, quality
 * list and quality index are public and shared with the companion entry points, which the separate
 * listener classes call. initPlayer must run before any playback, and onDestroy releases the
 * player and sets it to null, after which startHlsPlayback does nothing.
 */
package com.lanbemex.player

import android.app.PictureInPictureParams
import android.app.UiModeManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.Html
import android.util.Rational
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import app.callbacks.MainFocusListener
import app.callbacks.PlayerClickListener
import app.callbacks.PlayerDialogListener
import app.callbacks.PlayerEventListener
import app.callbacks.PlayerPlaybackRunnable
import app.callbacks.StreamResponseCallback
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request

/**
 * Full-screen player screen that keeps the display on, hides system bars, and enters
 * picture-in-picture when the user leaves.
 */
@UnstableApi
class PlayerActivity : AppCompatActivity() {

    /**
     * Exposed as a plain field so the listener classes can reach it; it is null before initPlayer
     * and after onDestroy.
     */
    @JvmField
    var player: ExoPlayer? = null
    lateinit var playerView: PlayerView
    lateinit var layoutError: LinearLayout
    lateinit var tvErrorMessage: TextView

    /**
     * Supplies the certificate pinner for both clients, but only apiClient also runs it as an
     * interceptor.
     */
    private val cryptoInterceptor = CryptoInterceptor()

    /**
     * Used only for the request that resolves a non-direct stream item, forced to HTTP/1.1 with a
     * 15-second connect timeout.
     */
    private val apiClient = OkHttpClient.Builder()
        .certificatePinner(cryptoInterceptor.pinner)
        .addInterceptor(cryptoInterceptor)
        .protocols(listOf(Protocol.HTTP_1_1))
        .retryOnConnectionFailure(true)
        .connectTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Base client for media loading; startHlsPlayback derives a per-stream copy from it that adds
     * request headers.
     */
    private val videoClient = OkHttpClient.Builder()
        .certificatePinner(cryptoInterceptor.pinner)
        .protocols(listOf(Protocol.HTTP_1_1))
        .retryOnConnectionFailure(true)
        .connectTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Index into streamList; it can end up past the last item, so playCurrentStream and
     * onRetryClick both check it against the list size.
     */
    @JvmField
    var currentStreamIndex = 0
    @JvmField
    var streamList: List<PlaybackItem> = emptyList()
    /**
     * Filled outside this class; the quality dialog reads it and onQualitySelected indexes it with
     * the chosen row.
     */
    @JvmField
    var currentQualityList: List<StreamLink> = emptyList()
    /**
     * A value of -1 means no quality row is marked as selected; it is reset whenever a new stream
     * or intent starts.
     */
    @JvmField
    var currentQualityIndex: Int = -1

    private var matchTitle: String = ""
    private var matchSource: String = ""
    /**
     * Cycles 0, 1, 2 in onAspectRatioClick, matching the fit, fill and zoom resize modes.
     */
    private var currentAspectRatioMode = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        hideSystemUI()

        setContentView(R.layout.activity_player)

        layoutError = findViewById<LinearLayout>(R.id.layoutError)
        tvErrorMessage = findViewById<TextView>(R.id.tvErrorMessage)
        playerView = findViewById<PlayerView>(R.id.playerView)
        findViewById<TextView>(R.id.btnRetryError).setOnClickListener(PlayerClickListener(this, 4))

        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                finish()
            }
        }
        onBackPressedDispatcher.addCallback(this, callback)

        matchTitle = intent.getStringExtra("MATCH_TITLE") ?: ""
        matchSource = intent.getStringExtra("MATCH_SOURCE") ?: ""

        // A missing extra leaves streamList as the empty default, which the check below treats as
        // having no data.
        val streamListJson = intent.getStringExtra("STREAM_LIST_JSON")
        if (streamListJson != null) {
            val listType = object : TypeToken<List<PlaybackItem>>() {}.type
            streamList = Gson().fromJson(streamListJson, listType)
        }

        // Finishing here also skips initPlayer, so the player is never built for an empty list.
        if (streamList.isEmpty()) {
            Toast.makeText(this, "Không có dữ liệu luồng!", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // The list has to be parsed before initPlayer, because setupControlButtons reads its size
        // to decide whether the stream-choice button shows.
        initPlayer()
        playCurrentStream()
    }

    override fun onDestroy() {
        super.onDestroy()
        player?.release()
        player = null
    }

    /**
     * Reuses the existing player for a new match: it replaces the title, source and list, resets
     * both indexes, and clears any error before playing from the first stream.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)

        matchTitle = intent.getStringExtra("MATCH_TITLE") ?: ""
        matchSource = intent.getStringExtra("MATCH_SOURCE") ?: ""

        val streamListJson = intent.getStringExtra("STREAM_LIST_JSON")
        // Unlike onCreate, a missing extra here clears the previous list, so a new intent without
        // stream data closes the screen.
        streamList = if (streamListJson != null) {
            val listType = object : TypeToken<List<PlaybackItem>>() {}.type
            Gson().fromJson(streamListJson, listType)
        } else {
            emptyList()
        }

        if (streamList.isEmpty()) {
            Toast.makeText(this, "Không có dữ liệu luồng!", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        currentStreamIndex = 0
        currentQualityIndex = -1
        layoutError.visibility = View.GONE
        // setupControlButtons ran only once, so the stream-choice button is shown or hidden again
        // here for the new list size.
        playerView.findViewById<ImageButton>(R.id.btnExoBlv)?.visibility = if (streamList.size > 1) View.VISIBLE else View.GONE
        // stop() keeps the old match's position, which startHlsPlayback would resume at.
        player?.stop()
        player?.seekTo(0)
        playCurrentStream()
    }

    /**
     * In picture-in-picture the activity is paused but still visible, so playback continues; the
     * mode check exists only from API 24.
     */
    override fun onPause() {
        super.onPause()
        val isPip = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) isInPictureInPictureMode else false
        if (!isPip) {
            player?.pause()
        }
    }

    /**
     * Controls are hidden in the small window, and immersive mode is applied again when the full
     * screen returns.
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        playerView.useController = !isInPictureInPictureMode
        if (!isInPictureInPictureMode) {
            hideSystemUI()
        }
    }

    /**
     * Called when the user leaves with Home, so leaving the app shrinks the video instead of
     * stopping it.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        enterPipMode()
    }

    /**
     * Requests a 16:9 window; below API 26 the user only sees a toast each time.
     */
    private fun enterPipMode() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val params = PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).build()
            enterPictureInPictureMode(params)
        } else {
            Toast.makeText(this, "Thiết bị không hỗ trợ PiP", Toast.LENGTH_SHORT).show()
        }
    }

    private fun fetchStreamHeadersAndUrl(url: String) {
        // A URL that OkHttp rejects fails as a call that cannot connect.
        val request = try {
            Request.Builder().url(url).build()
        } catch (e: IllegalArgumentException) {
            return PlayerPlaybackRunnable(this, 2).run()
        }
        // The call runs asynchronously, and OkHttp invokes the callback on its worker thread
        // rather than the main thread.
        apiClient.newCall(request).enqueue(StreamResponseCallback(this))
    }

    /**
     * Sticky immersive flags let swiped-in bars hide again on their own;
     * onPictureInPictureModeChanged calls this again after picture-in-picture.
     */
    private fun hideSystemUI() {
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
    }

    private fun initPlayer() {
        val trackSelector = DefaultTrackSelector(this)
        // Makes the selector pick the highest bitrate the device supports instead of adapting to
        // bandwidth.
        trackSelector.setParameters(trackSelector.buildUponParameters().setForceHighestSupportedBitrate(true))

        // Buffers between about 32.8 and 65.5 seconds of media; playback starts after 1.5 seconds
        // buffered and resumes after 2 seconds following a stall.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(32768, 65536, 1500, 2000)
            .build()

        player = ExoPlayer.Builder(this)
            .setTrackSelector(trackSelector)
            .setLoadControl(loadControl)
            .build()
        playerView.player = player

        // On a remote, the first center or Enter press only shows the controller and is consumed;
        // when the controller is already fully visible, the press passes through to the focused
        // control.
        playerView.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                if (!playerView.isControllerFullyVisible) {
                    playerView.showController()
                    return@setOnKeyListener true
                }
            }
            false
        }

        val btnPlay = playerView.findViewById<ImageButton>(R.id.btnExoPlayPause)
        val progress = playerView.findViewById<ProgressBar>(R.id.progressBarLoading)

        // Moves focus between the play/pause button and the player view so D-pad presses land on
        // visible controls.
        playerView.setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { visibility ->
            onControllerVisibilityChanged(btnPlay, this, visibility)
        })
        player?.addListener(PlayerEventListener(this, btnPlay, progress))
        setupControlButtons()
        playerView.requestFocus()
    }

    /**
     * Public so that code outside this class can restart playback after changing the index.
     */
    fun playCurrentStream() {
        // Indexes past the end, as after the last stream fails, make this a no-op.
        if (streamList.isEmpty() || currentStreamIndex >= streamList.size) return
        val item = streamList[currentStreamIndex]

        val qualityBtn = playerView.findViewById<ImageButton>(R.id.btnExoQuality)
        val tvTitle = playerView.findViewById<TextView>(R.id.tvMatchTitle)
        val tvSubtitle = playerView.findViewById<TextView>(R.id.tvMatchSubtitle)

        tvTitle?.text = matchTitle
        tvSubtitle?.text = "${item.name} - $matchTitle - $matchSource"

        playerView.findViewById<ProgressBar>(R.id.progressBarLoading)?.visibility = View.VISIBLE
        playerView.findViewById<ImageButton>(R.id.btnExoPlayPause)?.visibility = View.GONE

        // Both branches hide the quality button; nothing in this class shows it again.
        if (item.isDirect) {
            qualityBtn?.visibility = View.GONE
            startHlsPlayback(item.url, null)
        } else {
            qualityBtn?.visibility = View.GONE
            fetchStreamHeadersAndUrl(item.url)
        }
    }

    /**
     * Every view is looked up with null checks, so a controller layout without one of these IDs
     * simply leaves that control out.
     */
    private fun setupControlButtons() {
        val qualityBtn = playerView.findViewById<ImageButton>(R.id.btnExoQuality)
        val blvBtn = playerView.findViewById<ImageButton>(R.id.btnExoBlv)
        val pipBtn = playerView.findViewById<ImageButton>(R.id.btnExoPip)
        val aspectBtn = playerView.findViewById<ImageButton>(R.id.btnExoAspectRatio)
        val btnBack = playerView.findViewById<TextView>(R.id.btnExoBack)
        val btnPlayPause = playerView.findViewById<ImageButton>(R.id.btnExoPlayPause)

        val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        // On a television UI mode the picture-in-picture button is removed.
        if (uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION && pipBtn != null) {
            pipBtn.visibility = View.GONE
        }

        val focusListener = MainFocusListener(2)
        listOf(qualityBtn, blvBtn, pipBtn, aspectBtn, btnBack, btnPlayPause).forEach {
            it?.onFocusChangeListener = focusListener
        }

        btnBack?.setOnClickListener(PlayerClickListener(this, 5))
        btnPlayPause?.setOnClickListener(PlayerClickListener(this, 6))
        pipBtn?.setOnClickListener(PlayerClickListener(this, 0))

        // Choosing between streams only makes sense with at least two items, so the button is
        // hidden for a single stream.
        blvBtn?.visibility = if (streamList.size > 1) View.VISIBLE else View.GONE
        blvBtn?.setOnClickListener(PlayerClickListener(this, 1))
        qualityBtn?.setOnClickListener(PlayerClickListener(this, 2))
        aspectBtn?.setOnClickListener(PlayerClickListener(this, 3))
    }

    /**
     * Lists every stream name, with the current one bold, white and checked and the others grey;
     * the tapped row goes to PlayerDialogListener.
     */
    private fun showBlvDialog() {
        val labels = streamList.mapIndexed { index, item ->
            if (index == currentStreamIndex) {
                val html = "<b><font color='#FFFFFF'>${item.name} ✔</font></b>"
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) else Html.fromHtml(html)
            } else {
                val html = "<font color='#78909C'>${item.name}</font>"
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) else Html.fromHtml(html)
            }
        }.toTypedArray()

        // The background drawable is applied to the dialog window after show().
        val builder = AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("Chọn Bình Luận Viên")
        builder.setItems(labels, PlayerDialogListener(this, 0))
        val dialog = builder.create()

        dialog.show()
        dialog.window?.setBackgroundDrawableResource(R.drawable.bg_dialog_transparent)
    }

    /**
     * Works like showQualityDialog's stream counterpart, but with fewer than two qualities there
     * is nothing to choose, so it shows a toast and returns.
     */
    private fun showQualityDialog() {
        if (currentQualityList.size <= 1) {
            Toast.makeText(this, "Không có tuỳ chọn chất lượng khác", Toast.LENGTH_SHORT).show()
            return
        }
        val labels = currentQualityList.mapIndexed { index, link ->
            if (index == currentQualityIndex) {
                val html = "<b><font color='#FFFFFF'>${link.name} ✔</font></b>"
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) else Html.fromHtml(html)
            } else {
                val html = "<font color='#78909C'>${link.name}</font>"
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) else Html.fromHtml(html)
            }
        }.toTypedArray()

        val builder = AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("Chọn Chất Lượng")
        builder.setItems(labels, PlayerDialogListener(this, 1))
        val dialog = builder.create()

        dialog.show()
        dialog.window?.setBackgroundDrawableResource(R.drawable.bg_dialog_transparent)
    }

    /**
     * Builds an HLS source whose requests all carry the given headers, then swaps it into the
     * existing player and resumes at the captured position.
     */
    fun startHlsPlayback(url: String, headers: List<HeaderParam>?) {
        // Captured before the media source is replaced, so a quality or stream switch resumes at
        // the same position. The first playback, and the first after a new intent, starts at 0.
        val startPos = player?.currentPosition ?: 0L
        var userAgent = "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/137.0.0.0 Mobile Safari/537.36"
        val extraHeaders = mutableMapOf<String, String>()

        // A User-Agent entry replaces the default rather than joining the extra headers; if it
        // appears more than once, the last one wins.
        headers?.forEach { header ->
            if (header.key.equals("User-Agent", ignoreCase = true)) {
                userAgent = header.value
            } else {
                extraHeaders[header.key] = header.value
            }
        }

        // newBuilder shares the base client's pinner and connection pool, and this interceptor
        // sets the headers on every playlist and segment request, overwriting same-named ones.
        val customVideoClient = videoClient.newBuilder()
            .addInterceptor { chain ->
                val builder = chain.request().newBuilder()
                builder.header("User-Agent", userAgent)
                extraHeaders.forEach { (k, v) -> builder.header(k, v) }
                chain.proceed(builder.build())
            }
            .build()

        // The agent is also given to the data source so its own header agrees with what the
        // interceptor sets.
        val dataSourceFactory = OkHttpDataSource.Factory(customVideoClient).setUserAgent(userAgent)
        val hlsSource = HlsMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(url))

        // After onDestroy the player is null and the built source is discarded.
        player?.let {
            it.setMediaSource(hlsSource)
            it.prepare()
            it.seekTo(startPos)
            it.playWhenReady = true
        }
    }

    // Entry points called by the click, focus, dialog and visibility listeners.
    companion object {
        @JvmStatic
        fun onPipButtonClick(activity: PlayerActivity, view: View) {
            activity.enterPipMode()
        }

        /**
         * Shown controls take focus on play/pause; hidden controls return focus to the player view
         * so its key listener gets the next press.
         */
        @JvmStatic
        fun onControllerVisibilityChanged(playPauseButton: ImageButton?, activity: PlayerActivity, visibility: Int) {
            if (visibility == View.VISIBLE) {
                playPauseButton?.requestFocus()
            } else {
                activity.playerView.requestFocus()
            }
        }

        /**
         * The dialog lists currentQualityList in order, so which is directly a list index; for
         * example, tapping the third row plays currentQualityList[2] with its own headers.
         */
        @JvmStatic
        fun onQualitySelected(activity: PlayerActivity, dialog: DialogInterface, which: Int) {
            activity.currentQualityIndex = which
            val selectedLink = activity.currentQualityList[which]
            activity.layoutError.visibility = View.GONE
            activity.startHlsPlayback(selectedLink.url, selectedLink.requestHeaders)
        }

        /**
         * Each click advances the mode and wraps around: from 0 it goes to fill, then zoom, then
         * back to fit on the third click.
         */
        @JvmStatic
        fun onAspectRatioClick(activity: PlayerActivity, view: View) {
            activity.currentAspectRatioMode = (activity.currentAspectRatioMode + 1) % 3
            val resizeMode = when (activity.currentAspectRatioMode) {
                0 -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                1 -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                else -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            }
            activity.playerView.resizeMode = resizeMode
        }

        @JvmStatic
        fun onBlvButtonClick(activity: PlayerActivity, view: View) {
            activity.showBlvDialog()
        }

        /**
         * Choosing another stream forgets the previous stream's quality choice before playing it
         * from its item URL.
         */
        @JvmStatic
        fun onBlvSelected(activity: PlayerActivity, dialog: DialogInterface, which: Int) {
            activity.currentStreamIndex = which
            activity.currentQualityIndex = -1
            activity.layoutError.visibility = View.GONE
            activity.playCurrentStream()
        }

        /**
         * Focused buttons grow by 15 percent and lift over 150 ms, and they return to normal when
         * focus leaves.
         */
        @JvmStatic
        fun onButtonFocusChange(view: View, hasFocus: Boolean) {
            if (hasFocus) {
                view.animate().scaleX(1.15f).scaleY(1.15f).translationZ(8f).setDuration(150).start()
            } else {
                view.animate().scaleX(1.0f).scaleY(1.0f).translationZ(0f).setDuration(150).start()
            }
        }

        @JvmStatic
        fun onBackButtonClick(activity: PlayerActivity, view: View) {
            activity.finish()
        }

        /**
         * For example, with three streams and the index at 3, it becomes 2 and that last stream is
         * played again.
         */
        @JvmStatic
        fun onRetryClick(activity: PlayerActivity, view: View) {
            activity.layoutError.visibility = View.GONE
            // The error shows once the index has passed the last stream, which is the one retried.
            activity.currentStreamIndex = activity.currentStreamIndex.coerceAtMost(activity.streamList.size - 1)
            activity.playCurrentStream()
        }

        /**
         * Toggles based on whether the player is currently playing, so a buffering player counts
         * as not playing and play() is called.
         */
        @JvmStatic
        fun onPlayPauseClick(activity: PlayerActivity, view: View) {
            activity.player?.let {
                if (it.isPlaying) it.pause() else it.play()
            }
        }

        @JvmStatic
        fun onQualityButtonClick(activity: PlayerActivity, view: View) {
            activity.showQualityDialog()
        }
    }
}
