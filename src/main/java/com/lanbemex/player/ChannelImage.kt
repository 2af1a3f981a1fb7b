/*
 * Gson-mapped image reference that holds only its "url" string.
 */
package com.lanbemex.player

import com.google.gson.annotations.SerializedName

data class ChannelImage(
    @SerializedName("url") val url: String
)
