/*
 * Named group of Content entries; either field may be null.
 */
package com.lanbemex.player

import com.google.gson.annotations.SerializedName

data class ChannelSource(
    @SerializedName("name") val name: String?,
    @SerializedName("contents") val contents: List<Content>?
)
