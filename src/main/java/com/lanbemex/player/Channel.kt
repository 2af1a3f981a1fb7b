/*
 * Gson-mapped channel record: a required name plus an optional logo image, display labels and
 * source list.
 */
package com.lanbemex.player

import com.google.gson.annotations.SerializedName

data class Channel(
    @SerializedName("name") val name: String,
    @SerializedName("image") val image: ChannelImage?,
    @SerializedName("labels") val labels: List<Label>?,
    @SerializedName("sources") val sources: List<ChannelSource>?
)
