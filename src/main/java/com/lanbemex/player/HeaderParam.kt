/*
 * Key and value pair read from JSON; StreamLink lists these as request headers.
 */
package com.lanbemex.player

import com.google.gson.annotations.SerializedName

data class HeaderParam(
    @SerializedName("key")
    val key: String,
    @SerializedName("value")
    val value: String
)
