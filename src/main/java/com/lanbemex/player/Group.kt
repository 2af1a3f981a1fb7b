/*
 * Named group of channels read from JSON; the channel list may be null.
 */
package com.lanbemex.player

import com.google.gson.annotations.SerializedName

data class Group(
    @SerializedName("name")
    val name: String,
    @SerializedName("channels")
    val channels: List<Channel>?
)
