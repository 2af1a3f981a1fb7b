/*
 * One named source URL read from JSON, as listed by MasterConfig.
 */
package com.lanbemex.player

import com.google.gson.annotations.SerializedName

data class SourceInfo(
    @SerializedName("name")
    val name: String,
    @SerializedName("url")
    val url: String
)
