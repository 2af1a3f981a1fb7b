/*
 * Shows a flat list mixing group-name Strings and Channel objects, drawing Strings as
 * non-focusable headers and channels as focusable cards. getItemViewType picks the layout from
 * each item's runtime type, onCreateViewHolder inflates the matching holder, and onBindViewHolder
 * fills it: a logo through Glide, colored labels placed by position, click and focus listeners,
 * and a D-pad UP handler. Theme colors depend on the "LIGHT_THEME_ACTIVE" flag in the "AppPrefs"
 * shared preferences, which is read on every bind and every focus change. The companion holds
 * static click and focus helpers that take the adapter or context as arguments.
 */
package com.lanbemex.player

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.android.material.tabs.TabLayout

import app.callbacks.ActionClickListener
import app.callbacks.FocusChangeDispatcher
import app.callbacks.GroupHeaderViewHolder
import app.callbacks.MatchViewHolder

/**
 * items may hold only Strings and Channels, because binding casts every non-String item to
 * Channel.
 */
class ChannelAdapter(
    private val items: List<Any>,
    private val onItemClick: (Channel) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_CHANNEL = 1

        /**
         * Static so Java callers can use it; it forwards the channel to the adapter's private
         * onItemClick, which a companion member is allowed to reach.
         */
        @JvmStatic
        fun handleItemClick(adapter: ChannelAdapter, channel: Channel, view: View) {
            adapter.onItemClick(channel)
        }

        /**
         * On focus the card animates to 105% scale with elevation 8 and gets a theme-colored
         * accent stroke. On blur it returns to scale 1 and translationZ 0 with no stroke. Both
         * branches run over 150 ms and install a new drawable with the same fill and corner
         * radius, so the card's previous background is always replaced.
         */
        @JvmStatic
        fun onItemFocusChange(context: android.content.Context, v: android.view.View, hasFocus: Boolean) {
            val prefs = context.getSharedPreferences("AppPrefs", android.content.Context.MODE_PRIVATE)
            val isLight = prefs.getBoolean("LIGHT_THEME_ACTIVE", false)
            // A missing preference reads as false, so the non-light card color is the default.
            val defaultCardBg = if (isLight) android.graphics.Color.WHITE else android.graphics.Color.parseColor("#1E293B")
            
            if (hasFocus) {
                v.animate().scaleX(1.05f).scaleY(1.05f).translationZ(8f).setDuration(150).start()
                val accentStroke = if (isLight) android.graphics.Color.parseColor("#D81B60") else android.graphics.Color.parseColor("#38BDF8")
                v.background = android.graphics.drawable.GradientDrawable().apply {
                    shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                    cornerRadius = 24f
                    setColor(defaultCardBg)
                    // GradientDrawable stroke width and corner radius are in pixels, not dp.
                    setStroke(6, accentStroke)
                }
            } else {
                v.animate().scaleX(1.0f).scaleY(1.0f).translationZ(0f).setDuration(150).start()
                v.background = android.graphics.drawable.GradientDrawable().apply {
                    shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                    cornerRadius = 24f
                    setColor(defaultCardBg)
                }
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Any non-String item, not just a Channel, is treated as a channel row.
        return if (items[position] is String) TYPE_HEADER else TYPE_CHANNEL
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TYPE_HEADER) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_group_header, parent, false)
            GroupHeaderViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_channel, parent, false)
            MatchViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is GroupHeaderViewHolder) {
            val groupName = items[position] as String
            holder.headerView.text = groupName
            val context = holder.itemView.context
            // Headers are made non-focusable so D-pad navigation passes over them.
            holder.itemView.isFocusable = false
            val prefs = context.getSharedPreferences("AppPrefs", android.content.Context.MODE_PRIVATE)
            val isLight = prefs.getBoolean("LIGHT_THEME_ACTIVE", false)
            // Dark header text on the light theme, white otherwise.
            holder.headerView.setTextColor(if (isLight) android.graphics.Color.parseColor("#1E293B") else android.graphics.Color.WHITE)
        } else if (holder is MatchViewHolder) {
            val channel = items[position] as Channel
            val context = holder.itemView.context

            // 1. Gán Logo kênh
            // A recycled holder without a logo has its previous load cancelled and its image
            // cleared.
            channel.image?.url?.let { url ->
                Glide.with(context).load(url).into(holder.logoView)
            } ?: Glide.with(context).clear(holder.logoView)

            // 2. Gán các nhãn nhiều màu sắc
            holder.topLeftLabel.visibility = View.GONE
            // All four corner labels are hidden and the center labels removed first, because a
            // recycled holder still shows the previous channel's labels. Only labels in this
            // channel's list become visible again.
            holder.topRightLabel.visibility = View.GONE
            holder.bottomLeftLabel.visibility = View.GONE
            holder.bottomRightLabel.visibility = View.GONE
            holder.centerLabels.removeAllViews()

            // A null list leaves every slot empty. If several labels target the same corner, the
            // later one overwrites the earlier one's text and background, while center labels
            // accumulate.
            channel.labels?.forEach { label ->
                val shapeDrawable = android.graphics.drawable.GradientDrawable().apply {
                    shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                    cornerRadius = 12f
                    // A color string that parseColor rejects turns the badge gray instead of
                    // failing the bind.
                    try {
                        setColor(android.graphics.Color.parseColor(label.color))
                    } catch (e: Exception) {
                        setColor(android.graphics.Color.GRAY)
                    }
                }

                // Example: "Top-Right" becomes "top_right" and matches the second branch. A null
                // or unrecognized position matches no branch, so that label is not shown.
                val normalizedPosition = label.position?.lowercase()?.replace("-", "_")

                when (normalizedPosition) {
                    "top_left" -> {
                        holder.topLeftLabel.visibility = View.VISIBLE
                        holder.topLeftLabel.text = label.text
                        holder.topLeftLabel.background = shapeDrawable
                    }
                    "top_right" -> {
                        holder.topRightLabel.visibility = View.VISIBLE
                        holder.topRightLabel.text = label.text
                        holder.topRightLabel.background = shapeDrawable
                    }
                    "bottom_left" -> {
                        holder.bottomLeftLabel.visibility = View.VISIBLE
                        holder.bottomLeftLabel.text = label.text
                        holder.bottomLeftLabel.background = shapeDrawable
                    }
                    "bottom_right" -> {
                        holder.bottomRightLabel.visibility = View.VISIBLE
                        holder.bottomRightLabel.text = label.text
                        holder.bottomRightLabel.background = shapeDrawable
                    }
                    "center" -> {
                        // Center labels are built in code on each bind: white bold 11sp text with
                        // 16/4 px padding and 2 px vertical margins, stacked inside centerLabels.
                        val centeredTextView = TextView(context).apply {
                            text = label.text
                            background = shapeDrawable
                            setTextColor(android.graphics.Color.WHITE)
                            setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 11f)
                            setTypeface(null, android.graphics.Typeface.BOLD)
                            setPadding(16, 4, 16, 4)
                            layoutParams = LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            ).apply {
                                setMargins(0, 2, 0, 2)
                            }
                        }
                        holder.centerLabels.addView(centeredTextView)
                    }
                }
            }

            // 3. Xử lý sự kiện Click
            holder.itemView.setOnClickListener(ActionClickListener(this, 0, channel))

            // 4. D-PAD focus listeners
            holder.itemView.isFocusable = true
            
            // Xử lý khi nhấn D-PAD UP để focus vào Tab
            holder.itemView.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    // The position is read when the key is pressed rather than captured at bind
                    // time, so it reflects where the row is now.
                    val pos = holder.adapterPosition
                    // Only positions 1 through 4 move focus to the source tabs. For example, UP at
                    // position 3 focuses the TabLayout and consumes the event, while UP at 0, 5 or
                    // NO_POSITION (-1) falls through.
                    if (pos >= 1 && pos < 5) {
                        // The safe cast gives null when the context is not a MainActivity, and
                        // requestFocus is then skipped.
                        val tabLayout = (context as? MainActivity)?.findViewById<TabLayout>(R.id.tabLayoutSources)
                        tabLayout?.requestFocus()
                        return@setOnKeyListener true
                    }
                }
                // Returning false leaves other keys, and UP outside the range, to the default
                // focus search.
                false
            }
            
            // Thêm hiệu ứng đổi màu và phóng to chữ nổi khi focus
            holder.itemView.onFocusChangeListener = FocusChangeDispatcher(0, context)
        }
    }
}
