/*
 * One playable link read from JSON, with a name, a URL, a default flag and optional request
 * headers.
 */
package com.lanbemex.player

import com.google.gson.annotations.SerializedName

data class StreamLink(
    @SerializedName("name")
    val name: String,
    @SerializedName("url")
    val url: String,
    @SerializedName("default")
    val default: Boolean,
    @SerializedName("request_headers")
    val requestHeaders: List<HeaderParam>?
)
