/*
 * Stream read from JSON with an optional name, an optional remote_data object holding a URL, and
 * an optional stream_links list.
 */
package com.lanbemex.player

import com.google.gson.annotations.SerializedName

data class Stream(
    @SerializedName("name")
    val name: String?,
    @SerializedName("remote_data")
    val remoteData: RemoteData?,
    @SerializedName("stream_links")
    val streamLinks: List<StreamLink>?
)
