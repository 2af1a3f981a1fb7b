/*
 * Playable name and URL plus a direct flag; unlike the other models here, it has no JSON key
 * annotations.
 */
package com.lanbemex.player

data class PlaybackItem(
    val name: String,
    val url: String,
    val isDirect: Boolean
)
