/*
 * Text label read from JSON, with its color and position both kept as plain strings.
 */
package com.lanbemex.player

import com.google.gson.annotations.SerializedName

data class Label(
    @SerializedName("text")
    val text: String,
    @SerializedName("color")
    val color: String,
    @SerializedName("position")
    val position: String
)
