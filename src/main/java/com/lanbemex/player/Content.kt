/*
 * Named content item with its Stream list; either field may be null.
 */
package com.lanbemex.player

import com.google.gson.annotations.SerializedName

data class Content(
    @SerializedName("name") val name: String?,
    @SerializedName("streams") val streams: List<Stream>?
)
