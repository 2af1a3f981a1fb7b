/*
 * Shows a D-pad driven channel browser. onCreate builds the locked drawer, the theme switch and a
 * 4-span grid, then parses the MASTER_JSON intent extra into one tab per source; each tab's tag
 * holds that source's URL. Selecting or reselecting a tab, and the first source at startup, call
 * loadSourceDetail, which enqueues an OkHttp call on a client with a certificate pinner and two
 * interceptors, completing into SourceDetailCallback. showChannels puts a ChannelAdapter on the
 * grid, and a channel click sends its PlaybackItem list as JSON to PlayerActivity.
 * dispatchKeyEvent reroutes Up and Down between grid rows using the span lookup, and the companion
 * object holds the static entry points that the listener classes call.
 */
package com.lanbemex.player

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.callbacks.ActionClickListener
import app.callbacks.GridLayoutRunnable
import app.callbacks.MainClickListener
import app.callbacks.MainFocusListener
import app.callbacks.MainKeyListener
import app.callbacks.MainMessageRunnable
import app.callbacks.MainSignatureInterceptor
import app.callbacks.SourceDetailCallback
import app.callbacks.TvSpanSizeLookup
import com.bumptech.glide.Glide
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import java.security.MessageDigest
import okhttp3.OkHttpClient
import okhttp3.Request

class MainActivity : AppCompatActivity() {

    /**
     * These lateinit views are assigned in onCreate right after setContentView; applyTheme,
     * dispatchKeyEvent and the companion functions read them, so none of those may run before that
     * point.
     */
    lateinit var drawerLayoutMain: DrawerLayout
    private lateinit var tabLayoutSources: TabLayout
    lateinit var rvTvGrid: RecyclerView
    
    /**
     * Kept after initializeAppContent reads it, so onRefreshClick can parse the same JSON again
     * without new input.
     */
    var currentMasterJson: String? = null
    /**
     * Mirrors both the theme switch and the LIGHT_THEME_ACTIVE preference; the switch listener
     * updates all three together.
     */
    private var isLightMode: Boolean = false
    private val cryptoInterceptor = CryptoInterceptor()

    /**
     * Built on first use, which is the first loadSourceDetail call. Application interceptors run
     * in the order they are added, so MainSignatureInterceptor sees each request before
     * cryptoInterceptor; the pinner comes from that same CryptoInterceptor instance.
     */
    private val client by lazy {
        OkHttpClient.Builder()
            .certificatePinner(cryptoInterceptor.pinner)
            .addInterceptor(MainSignatureInterceptor(this))
            .addInterceptor(cryptoInterceptor)
            .build()
    }

    /**
     * THEME ENGINE: Engine động lõi điều khiển bảng màu của toàn bộ App.
     */
    private fun applyTheme(isLight: Boolean) {
        // The views are looked up on every call rather than cached, so this needs setContentView
        // done and the lateinit fields set, which is why onCreate calls it only after assigning
        // them.
        val leftMenuPanel = findViewById<LinearLayout>(R.id.leftMenuPanel)
        val tvThemeLabel = findViewById<TextView>(R.id.tvThemeLabel)
        val btnRefresh = findViewById<TextView>(R.id.btnRefresh)
        val btnClearCache = findViewById<TextView>(R.id.btnClearCache)
        val tvVersion = findViewById<TextView>(R.id.tvVersion)
        val btnOpenMenu = findViewById<ImageView>(R.id.btnOpenMenu)
        // Relies on the panel's first child being a TextView; the safe cast gives null otherwise,
        // and the ?. calls then skip only the header colour.
        val tvMenuHeader = leftMenuPanel.getChildAt(0) as? TextView

        if (isLight) {
            tvThemeLabel.text = "Chủ đề Tối"
            drawerLayoutMain.setBackgroundColor(Color.parseColor("#F8FAFC"))
            leftMenuPanel.setBackgroundColor(Color.parseColor("#FFFFFF"))
            tvMenuHeader?.setTextColor(Color.parseColor("#D81B60"))
            btnOpenMenu.setColorFilter(Color.parseColor("#D81B60"))
            tabLayoutSources.setTabTextColors(Color.parseColor("#64748B"), Color.parseColor("#D81B60"))
            tabLayoutSources.setSelectedTabIndicatorColor(Color.parseColor("#D81B60"))
            tvThemeLabel.setTextColor(Color.parseColor("#1E293B"))
            btnRefresh.setTextColor(Color.parseColor("#1E293B"))
            btnClearCache.setTextColor(Color.parseColor("#1E293B"))
            tvVersion.setTextColor(Color.parseColor("#94A3B8"))
        } else {
            tvThemeLabel.text = "Chủ đề Sáng"
            drawerLayoutMain.setBackgroundColor(Color.parseColor("#0F172A"))
            leftMenuPanel.setBackgroundColor(Color.parseColor("#1E293B"))
            tvMenuHeader?.setTextColor(Color.parseColor("#38BDF8"))
            btnOpenMenu.setColorFilter(Color.parseColor("#FFFFFF"))
            tabLayoutSources.setTabTextColors(Color.parseColor("#94A3B8"), Color.parseColor("#38BDF8"))
            tabLayoutSources.setSelectedTabIndicatorColor(Color.parseColor("#38BDF8"))
            tvThemeLabel.setTextColor(Color.parseColor("#FFFFFF"))
            btnRefresh.setTextColor(Color.parseColor("#FFFFFF"))
            btnClearCache.setTextColor(Color.parseColor("#FFFFFF"))
            tvVersion.setTextColor(Color.parseColor("#94A3B8"))
        }
        // Gán lại adapter để lưới vẽ lại các ô theo màu chủ đề mới
        rvTvGrid.adapter = rvTvGrid.adapter
    }

    /**
     * On API 28 and above it reads signingInfo.apkContentsSigners, below that the older signatures
     * array. Only the first signer is hashed with SHA-256, and NO_WRAP keeps the Base64 text free
     * of line breaks. An empty or null signer list, or any exception, falls through to the
     * constant return at the end.
     */
    fun getAppSignatureHash(): String {
        try {
            val sdkInt = Build.VERSION.SDK_INT
            val packageInfo = if (sdkInt >= 28) {
                packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            } else {
                packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
            }
            val signers = if (sdkInt >= 28) {
                // signingInfo may be null, so the safe call turns that case into a null signer
                // list, which the check below then handles.
                packageInfo.signingInfo?.apkContentsSigners
            } else {
                packageInfo.signatures
            }
            if (signers != null && signers.isNotEmpty()) {
                val digest = MessageDigest.getInstance("SHA-256")
                digest.update(signers[0].toByteArray())
                return Base64.encodeToString(digest.digest(), Base64.NO_WRAP)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return "BOGUS_HASH"
    }

    /**
     * hideSystemUI runs before setContentView, and initializeAppContent runs last, so tabs are
     * only created once the grid's layout manager and the back handler exist.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        hideSystemUI()
        setContentView(R.layout.activity_main)

        drawerLayoutMain = findViewById(R.id.drawerLayoutMain)
        tabLayoutSources = findViewById(R.id.tabLayoutSources)
        rvTvGrid = findViewById(R.id.rvTvGrid)
        
        // Locked closed blocks only user swipes; openDrawer calls from code still open it, which
        // is how the menu button reaches the drawer.
        drawerLayoutMain.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        val btnOpenMenu = findViewById<ImageView>(R.id.btnOpenMenu)
        val switchTheme = findViewById<Switch>(R.id.switchTheme)
        val btnRefresh = findViewById<TextView>(R.id.btnRefresh)
        val btnClearCache = findViewById<TextView>(R.id.btnClearCache)
        val tvVersion = findViewById<TextView>(R.id.tvVersion)

        // Each of these becomes focusable with the scale-on-focus listener, so D-pad focus on them
        // is visible.
        setupTVFocusEffect(btnOpenMenu)
        setupTVFocusEffect(switchTheme)
        setupTVFocusEffect(btnRefresh)
        setupTVFocusEffect(btnClearCache)

        val prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE)
        // Defaults to the dark theme on first run. The switch is set before its listener is
        // attached below, so this does not trigger a pref write or a second applyTheme.
        isLightMode = prefs.getBoolean("LIGHT_THEME_ACTIVE", false)
        switchTheme.isChecked = isLightMode
        applyTheme(isLightMode)

        btnOpenMenu.setOnClickListener(MainClickListener(this, 0))

        switchTheme.setOnCheckedChangeListener { _, isChecked ->
            isLightMode = isChecked
            // apply() writes the preference asynchronously, and the theme is repainted on every
            // toggle without recreating the activity.
            prefs.edit().putBoolean("LIGHT_THEME_ACTIVE", isChecked).apply()
            applyTheme(isChecked)
        }

        btnRefresh.setOnClickListener(MainClickListener(this, 1))
        btnClearCache.setOnClickListener(MainClickListener(this, 2))

        // If the package lookup throws, the label falls back to a fixed version text rather than
        // leaving the view empty.
        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            tvVersion.text = "Phiên bản: v${pInfo.versionName}"
        } catch (e: Exception) {
            tvVersion.text = "Phiên bản: v1.0"
        }

        // The span count of 4 must match spanCount in dispatchKeyEvent, so change both together.
        val gridLayoutManager = GridLayoutManager(this, 4)
        // dispatchKeyEvent depends on this lookup: it treats positions whose span size is 1 as the
        // cells that focus moves between, and uses the group index as the row number.
        gridLayoutManager.spanSizeLookup = TvSpanSizeLookup(this)
        rvTvGrid.layoutManager = gridLayoutManager

        // The callback is enabled from the start and bound to this activity's lifecycle, so Back
        // never finishes the activity directly; it always goes through the exit dialog.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                showExitDialog()
            }
        })

        initializeAppContent()
    }

    private fun initializeAppContent() {
        // With no extra or an empty string, no tabs are created and the grid stays empty.
        currentMasterJson = intent.getStringExtra("MASTER_JSON")
        if (!currentMasterJson.isNullOrEmpty()) {
            // The property is a var, so Kotlin cannot smart-cast it; the check above keeps the !!
            // from throwing here.
            parseMasterConfig(currentMasterJson!!)
        }
    }

    /**
     * The layout is inflated with a null root, so its root layout params are dropped, and the
     * transparent window background lets the layout's own background show. Focus is requested only
     * after show(), once the dialog window exists.
     */
    fun showExitDialog() {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_exit_app, null)
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()

        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()

        val btnCancel = dialogView.findViewById<TextView>(R.id.btnCancelExit)
        val btnConfirm = dialogView.findViewById<TextView>(R.id.btnConfirmExit)

        // A single listener instance serves both buttons; it receives the focused view, so the
        // buttons can still be told apart by id.
        val btnFocusListener = MainFocusListener(1)

        // Chặn phím lên/xuống để tiêu điểm chỉ chuyển qua lại giữa hai nút
        val keyListener = MainKeyListener()

        btnCancel.onFocusChangeListener = btnFocusListener
        btnConfirm.onFocusChangeListener = btnFocusListener

        btnCancel.setOnKeyListener(keyListener)
        btnConfirm.setOnKeyListener(keyListener)

        // Left and Right on either button both point at the other one, and the key listener
        // consumes Up and Down, so focus stays inside this pair of buttons.
        btnCancel.nextFocusLeftId = R.id.btnConfirmExit
        btnCancel.nextFocusRightId = R.id.btnConfirmExit
        btnConfirm.nextFocusLeftId = R.id.btnCancelExit
        btnConfirm.nextFocusRightId = R.id.btnCancelExit
        
        // Cancel gets initial focus, so an immediate OK press dismisses the dialog instead of
        // exiting.
        btnCancel.requestFocus()

        btnCancel.setOnClickListener { 
            dialog.dismiss()
        }

        btnConfirm.setOnClickListener(ActionClickListener(dialog, 1, this))
    }

    /**
     * These are the legacy systemUiVisibility flags. IMMERSIVE_STICKY lets the bars reappear
     * briefly on an edge swipe and then hide again, and the LAYOUT_* flags lay content out as if
     * the bars were hidden, so showing them does not resize the views.
     */
    private fun hideSystemUI() {
        val decorView = window.decorView
        val uiOptions = (View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
        decorView.systemUiVisibility = uiOptions
    }

    /**
     * Any exception inside the try, such as malformed JSON or a null sources list (Gson may leave
     * fields null), ends in MainMessageRunnable(this, 1). Because parseMasterConfig only runs on
     * the UI thread, from onCreate or a refresh click, runOnUiThread runs that runnable at once.
     */
    private fun parseMasterConfig(json: String) {
        try {
            val gson = Gson()
            val config = gson.fromJson(json, MasterConfig::class.java)
            
            for (source in config.sources) {
                val tab = tabLayoutSources.newTab()
                val sName = source.name
                val sUrl = source.url
                
                tab.setText(sName)

                tab.setTag(sUrl)
                // addTab selects the first tab automatically, but the selection listener is
                // attached only later, so adding tabs never triggers a load by itself.
                tabLayoutSources.addTab(tab)
            }

            // A second pass over every tab makes each tab view focusable with the same scale
            // effect as the menu buttons.
            for (i in 0 until tabLayoutSources.getTabCount()) {
                val tab = tabLayoutSources.getTabAt(i)
                tab?.view?.let {
                    it.isFocusable = true
                    setupTVFocusEffect(it)
                }
            }

            val tabSelectedListener = object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    val targetUrl = tab.tag as? String
                    // A tab whose tag is missing, not a String, or empty is selected without
                    // loading anything.
                    if (!targetUrl.isNullOrEmpty()) {
                        loadSourceDetail(targetUrl)
                    }
                }
                
                override fun onTabUnselected(tab: TabLayout.Tab) {}
                // Reselecting the current tab loads its URL again, so pressing OK on the active
                // tab acts as a reload.
                override fun onTabReselected(tab: TabLayout.Tab) {
                    val targetUrl = tab.tag as? String
                    if (!targetUrl.isNullOrEmpty()) {
                        loadSourceDetail(targetUrl)
                    }
                }
            }
            tabLayoutSources.addOnTabSelectedListener(tabSelectedListener)

            // The first source is loaded explicitly because its automatic selection happened
            // before the listener existed. This path does not check for an empty url;
            // loadSourceDetail handles one that the builder rejects.
            val firstSourceUrl = config.sources.firstOrNull()?.url
            if (firstSourceUrl != null) {
                loadSourceDetail(firstSourceUrl)
            }

            // Posting to the tab layout's queue makes the runnable run after the tabs just added
            // have been attached and laid out.
            tabLayoutSources.post(MainMessageRunnable(this, 0))

        } catch (e: Exception) {
            runOnUiThread(MainMessageRunnable(this, 1))
        }
    }

    fun loadSourceDetail(url: String) {
        // OkHttp's Request.Builder.url throws IllegalArgumentException for a URL that is not http
        // or https; such a source fails as a call that cannot connect. The call is enqueued and
        // completes off the main thread.
        val request = try {
            Request.Builder().url(url).build()
        } catch (e: IllegalArgumentException) {
            // Runs the runnable synchronously on the caller's thread and returns without sending
            // any request.
            return MainMessageRunnable(this, 4).run()
        }
        // Earlier calls are not cancelled; each one completes into its own SourceDetailCallback
        // instance, in whatever order the responses arrive.
        client.newCall(request).enqueue(SourceDetailCallback(this))
    }

    /**
     * Replaces any focus listener the view already had.
     */
    private fun setupTVFocusEffect(view: View) {
        view.isFocusable = true
        view.onFocusChangeListener = MainFocusListener(0)
    }

    /**
     * Only key-down events are rerouted; key-up and every key that is not handled below go to
     * default dispatch. Returning true consumes the event, so the framework's own focus search is
     * skipped.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event)
        }

        val keyCode = event.keyCode

        /**
         * Điều hướng phím mũi tên XUỐNG (Down)
         */
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            // From the tabs, Down goes to the first adapter position where getSpanSize returns 1. With an
            // empty adapter the loop does not run and default handling applies.
            if (tabLayoutSources.hasFocus()) {
                val gridLayoutManager = rvTvGrid.layoutManager as? GridLayoutManager
                if (gridLayoutManager != null) {
                    val totalCount = rvTvGrid.adapter?.itemCount ?: 0
                    for (i in 0 until totalCount) {
                        if (gridLayoutManager.spanSizeLookup.getSpanSize(i) == 1) {
                            rvTvGrid.scrollToPosition(i)
                            // Delayed 40 ms so the scrolled-to view can be laid out. If it is still
                            // not there, focus does not move, but the key is still consumed.
                            rvTvGrid.postDelayed(GridLayoutRunnable(gridLayoutManager, i, 1), 40)
                            return true
                        }
                    }
                }
            }

            // focusedChild is the direct grid child that contains focus, so this works even when
            // focus is on a view nested inside a cell.
            if (rvTvGrid.hasFocus()) {
                val focusedView = rvTvGrid.focusedChild
                val gridLayoutManager = rvTvGrid.layoutManager as? GridLayoutManager
                if (focusedView != null && gridLayoutManager != null) {
                    val vh = rvTvGrid.getChildViewHolder(focusedView)
                    // absoluteAdapterPosition is -1 when the holder is no longer bound to a
                    // position, for example during removal; default handling then applies.
                    val currentPos = vh?.absoluteAdapterPosition ?: -1

                    if (currentPos != -1) {
                        // Example with positions 0 and 7 spanning the full row and the others
                        // spanning 1: groups are 0 | 1-4 | 5-6 | 7 | 8-9. From 3 (group 1, span
                        // index 2), the first scan finds 5 in group 2; the second scan sees 5
                        // (index 0) and 6 (index 1), matches neither, stops at 7, and falls back
                        // to 6.
                        val spanCount = 4
                        val currentSpanIndex = gridLayoutManager.spanSizeLookup.getSpanIndex(currentPos, spanCount)
                        val currentGroupIndex = gridLayoutManager.spanSizeLookup.getSpanGroupIndex(currentPos, spanCount)
                        val totalCount = rvTvGrid.adapter?.itemCount ?: 0

                        // Finds the group index of the next position after currentPos where
                        // getSpanSize returns 1 in a later group.
                        var nextGroupIndex = -1
                        // Cells with a span size other than 1 are skipped, so a full-width row
                        // between two cell rows is jumped over. From 6 this scan passes 7 and
                        // stops at 8 in group 4.
                        for (i in currentPos + 1 until totalCount) {
                            if (gridLayoutManager.spanSizeLookup.getSpanSize(i) == 1) {
                                val itemGroup = gridLayoutManager.spanSizeLookup.getSpanGroupIndex(i, spanCount)
                                if (itemGroup > currentGroupIndex) {
                                    nextGroupIndex = itemGroup
                                    break
                                }
                            }
                        }

                        var targetPosition = -1
                        if (nextGroupIndex != -1) {
                            var lastItemInNextGroup = -1

                            for (i in currentPos + 1 until totalCount) {
                                val groupIndex = gridLayoutManager.spanSizeLookup.getSpanGroupIndex(i, spanCount)
                                if (groupIndex == nextGroupIndex && gridLayoutManager.spanSizeLookup.getSpanSize(i) == 1) {
                                    val spanIndex = gridLayoutManager.spanSizeLookup.getSpanIndex(i, spanCount)
                                    if (spanIndex == currentSpanIndex) {
                                        targetPosition = i
                                        break
                                    }
                                    // Keeps the last non-matching cell seen, which is the row's
                                    // rightmost cell when that row is shorter than the current
                                    // column.
                                    lastItemInNextGroup = i
                                }
                                if (groupIndex > nextGroupIndex) {
                                    break
                                }
                            }

                            if (targetPosition == -1) {
                                targetPosition = lastItemInNextGroup
                            }
                        }

                        // When there is no later row of cells, targetPosition stays -1 and the
                        // event falls through to default handling.
                        if (targetPosition != -1) {
                            rvTvGrid.scrollToPosition(targetPosition)
                            rvTvGrid.postDelayed(GridLayoutRunnable(gridLayoutManager, targetPosition, 0), 40)
                            return true
                        }
                    }
                }
            }
        }

        /**
         * Điều hướng phím mũi tên LÊN (Up)
         */
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // Up mirrors Down, except that from the first row of cells it moves focus to the
            // selected tab instead of falling through.
            if (rvTvGrid.hasFocus()) {
                val focusedView = rvTvGrid.focusedChild
                val gridLayoutManager = rvTvGrid.layoutManager as? GridLayoutManager
                if (focusedView != null && gridLayoutManager != null) {
                    val vh = rvTvGrid.getChildViewHolder(focusedView)
                    val currentPos = vh?.absoluteAdapterPosition ?: -1

                    if (currentPos != -1) {
                        val spanCount = 4
                        val currentSpanIndex = gridLayoutManager.spanSizeLookup.getSpanIndex(currentPos, spanCount)
                        val currentGroupIndex = gridLayoutManager.spanSizeLookup.getSpanGroupIndex(currentPos, spanCount)

                        // Searches backwards for a position where getSpanSize returns 1 in an earlier
                        // group.
                        var prevHeaderPos = -1
                        // The nearest earlier cell in an earlier group marks the previous row of
                        // cells. Using the groups above, from 3 the scan passes 2 and 1 (same
                        // group) and skips 0, so the result stays -1 and focus goes to the tabs.
                        for (i in currentPos - 1 downTo 0) {
                            if (gridLayoutManager.spanSizeLookup.getSpanSize(i) == 1) {
                                val headerGroup = gridLayoutManager.spanSizeLookup.getSpanGroupIndex(i, spanCount)
                                if (headerGroup < currentGroupIndex) {
                                    prevHeaderPos = i
                                    break
                                }
                            }
                        }

                        if (prevHeaderPos == -1) {
                            // If no tab is selected, the event is not consumed and default
                            // handling applies.
                            val tabIndex = tabLayoutSources.selectedTabPosition
                            if (tabIndex != -1) {
                                tabLayoutSources.getTabAt(tabIndex)?.view?.requestFocus()
                                return true
                            }
                        } else {
                            val prevGroupIndex = gridLayoutManager.spanSizeLookup.getSpanGroupIndex(prevHeaderPos, spanCount)
                            var targetPosition = -1
                            var lastItemInPrevGroup = -1

                            // Example: from 9 (group 4, index 1), the previous group is 2; the
                            // backward scan passes 8 and 7 (other groups, not below 2) and matches
                            // 6 at index 1. From 8 (index 0), it goes past 6 and matches 5.
                            for (i in currentPos - 1 downTo 0) {
                                val groupIndex = gridLayoutManager.spanSizeLookup.getSpanGroupIndex(i, spanCount)
                                if (groupIndex == prevGroupIndex) {
                                    if (gridLayoutManager.spanSizeLookup.getSpanSize(i) == 1) {
                                        if (lastItemInPrevGroup == -1) {
                                            // The first cell met going backwards is the rightmost
                                            // cell of that row, used as the fallback when the row
                                            // is shorter than the current column.
                                            lastItemInPrevGroup = i
                                        }
                                        val spanIndex = gridLayoutManager.spanSizeLookup.getSpanIndex(i, spanCount)
                                        if (spanIndex == currentSpanIndex) {
                                            targetPosition = i
                                            break
                                        }
                                    }
                                } else if (groupIndex < prevGroupIndex) {
                                    // Groups only decrease going backwards, so once a group below
                                    // the target row is reached no later match is possible.
                                    break
                                }
                            }

                            if (targetPosition == -1) {
                                targetPosition = lastItemInPrevGroup
                            }

                            if (targetPosition != -1) {
                                rvTvGrid.scrollToPosition(targetPosition)
                                rvTvGrid.postDelayed(GridLayoutRunnable(gridLayoutManager, targetPosition, 1), 40)
                                return true
                            }
                        }
                    }
                }
            }
        }

        return super.dispatchKeyEvent(event)
    }

    /** Shows a loaded source's groups; a click on a channel opens it in PlayerActivity. */
    fun showChannels(sourceName: String, items: List<Any>) {
        // A new adapter replaces the grid contents on every call. The lambda captures sourceName,
        // so each channel keeps the name of the source it was loaded from.
        rvTvGrid.adapter = ChannelAdapter(items) { channel ->
            val intent = Intent(this, PlayerActivity::class.java)
                .putExtra("STREAM_LIST_JSON", Gson().toJson(playbackItems(channel)))
                .putExtra("MATCH_TITLE", channel.name)
                .putExtra("MATCH_SOURCE", sourceName)
            startActivity(intent)
        }
    }

    /**
     * One item per stream of the channel's sources and contents: a stream with remote data is
     * fetched by the player, one with its own links plays the default link, else the first.
     */
    private fun playbackItems(channel: Channel): List<PlaybackItem> =
        channel.sources.orEmpty().flatMap { it.contents.orEmpty() }.flatMap { it.streams.orEmpty() }.mapNotNull { stream ->
            val remoteUrl = stream.remoteData?.url
            // Remote data takes priority even when links exist. Example: links [a, b with
            // default=true] gives b; with no default link it gives a; with no remote url and no
            // links the stream is dropped by mapNotNull. A null name becomes an empty string.
            val links = stream.streamLinks.orEmpty()
            val link = links.firstOrNull { it.default } ?: links.firstOrNull()
            when {
                remoteUrl != null -> PlaybackItem(stream.name ?: "", remoteUrl, false)
                link != null -> PlaybackItem(stream.name ?: "", link.url, true)
                else -> null
            }
        }

    // Entry points called by the click, focus, key, message and layout listeners.
    companion object {
        /**
         * The drawer opens from the END edge; the locked-closed mode set in onCreate does not
         * block this call from code.
         */
        @JvmStatic
        fun openDrawerFromMenu(activity: MainActivity, view: View) = with(activity) {
            drawerLayoutMain.openDrawer(GravityCompat.END)
        }

        @JvmStatic
        fun onRefreshClick(activity: MainActivity, view: View) = with(activity) {
            drawerLayoutMain.closeDrawers()
            Toast.makeText(activity, "Đang làm mới dữ liệu...", Toast.LENGTH_SHORT).show()
            // Refresh only parses the JSON received at launch again. Tabs and their listener are
            // removed first, otherwise every source would appear, and load, twice.
            if (!currentMasterJson.isNullOrEmpty()) {
                tabLayoutSources.removeAllTabs()
                // This removes every selection listener on the tab layout, not only the one
                // parseMasterConfig added.
                tabLayoutSources.clearOnTabSelectedListeners()
                parseMasterConfig(currentMasterJson!!)
            }
        }

        @JvmStatic
        fun onClearCacheClick(activity: MainActivity, view: View) = with(activity) {
            drawerLayoutMain.closeDrawers()
            Toast.makeText(activity, "Đang dọn dẹp hệ thống...", Toast.LENGTH_SHORT).show()
            // Glide requires clearMemory to be called on the main thread, which is where this
            // click handler runs.
            Glide.get(activity).clearMemory()
            // Bộ nhớ đệm trên đĩa phải được xóa ở luồng nền
            Thread(MainMessageRunnable(activity, 2)).start()
        }

        @JvmStatic
        fun clearCacheInBackground(activity: MainActivity) {
            Glide.get(activity).clearDiskCache()
            activity.runOnUiThread(MainMessageRunnable(activity, 3))
        }

        @JvmStatic
        fun showCacheClearedToast(activity: MainActivity) {
            Toast.makeText(activity, "Đã xóa sạch bộ nhớ đệm!", Toast.LENGTH_SHORT).show()
        }

        @JvmStatic
        fun applyFocusScale(v: View, hasFocus: Boolean) {
            if (hasFocus) {
                v.animate().scaleX(1.1f).scaleY(1.1f).translationZ(8f).setDuration(150).start()
                return
            }
            v.animate().scaleX(1.0f).scaleY(1.0f).translationZ(0f).setDuration(150).start()
        }

        @JvmStatic
        fun applyExitButtonFocus(v: View, hasFocus: Boolean) {
            // The unchecked cast throws for any view that is not a TextView. When focus is lost,
            // the background is picked by id: the cancel button gets one colour and any other id
            // gets the other.
            val button = v as TextView
            if (hasFocus) {
                button.setBackgroundColor(Color.WHITE)
                button.setTextColor(Color.BLACK)
                button.animate().scaleX(1.15f).scaleY(1.15f).translationZ(8f).setDuration(150).start()
                return
            }
            if (button.id == R.id.btnCancelExit) {
                button.setBackgroundColor(Color.parseColor("#334155"))
            } else {
                button.setBackgroundColor(Color.parseColor("#EF4444"))
            }
            button.setTextColor(Color.WHITE)
            button.animate().scaleX(1.0f).scaleY(1.0f).translationZ(0f).setDuration(150).start()
        }

        @JvmStatic
        fun isVerticalArrowDown(v: View, keyCode: Int, event: KeyEvent): Boolean {
            // Consumes only key-down of Up and Down. Key-up and all other keys pass through,
            // and Left/Right follow the nextFocus ids that showExitDialog sets.
            return event.action == KeyEvent.ACTION_DOWN &&
                    (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
        }

        /**
         * With no tabs, getTabAt(0) returns null and focus does not move.
         */
        @JvmStatic
        fun focusFirstSourceTab(activity: MainActivity) = with(activity) {
            val firstTab = tabLayoutSources.getTabAt(0)
            firstTab?.view?.requestFocus()
        }

        @JvmStatic
        fun showParseError(activity: MainActivity) {
            Toast.makeText(
                activity,
                "Lỗi nạp cấu hình: Cấu trúc JSON không hợp lệ!",
                Toast.LENGTH_LONG
            ).show()
        }

        @JvmStatic
        fun exitApp(dialog: AlertDialog, activity: MainActivity, view: View) = with(activity) {
            // The dialog is dismissed first so its window is not left attached, finishAffinity
            // closes this task's activities, and System.exit then ends the process, so nothing
            // after this call runs.
            dialog.dismiss()
            finishAffinity()
            System.exit(0)
        }

        /**
         * findViewByPosition returns null when the position has not been laid out yet; focus then
         * stays where it is, which is why callers wait 40 ms after scrolling.
         */
        @JvmStatic
        fun requestFocusAtHolder(layoutManager: GridLayoutManager, position: Int) {
            layoutManager.findViewByPosition(position)?.requestFocus()
        }

        /**
         * Behaves exactly like requestFocusAtHolder, to which it delegates.
         */
        @JvmStatic
        fun requestFocusAtHolderAlt(layoutManager: GridLayoutManager, position: Int) {
            requestFocusAtHolder(layoutManager, position)
        }
    }
}
