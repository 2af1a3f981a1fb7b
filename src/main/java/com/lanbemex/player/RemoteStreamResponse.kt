/*
 * JSON response whose stream_links key maps to a non-null list of StreamLink entries.
 */
package com.lanbemex.player

import com.google.gson.annotations.SerializedName

data class RemoteStreamResponse(
    @SerializedName("stream_links")
    val streamLinks: List<StreamLink>
)
