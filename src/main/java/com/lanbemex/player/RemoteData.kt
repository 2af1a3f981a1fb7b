/*
 * Holds the URL from the JSON url key; the value may be null.
 */
package com.lanbemex.player

import com.google.gson.annotations.SerializedName

data class RemoteData(
    @SerializedName("url")
    val url: String?
)
