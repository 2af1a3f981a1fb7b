/*
 * JSON response with an id, a name, an optional image and a non-null list of channel groups.
 */
package com.lanbemex.player

import com.google.gson.annotations.SerializedName

data class HoiQuanResponse(
    @SerializedName("id")
    val id: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("image")
    val image: ChannelImage?,
    @SerializedName("groups")
    val groups: List<Group>
)
