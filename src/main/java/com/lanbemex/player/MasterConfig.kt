/*
 * Root JSON config listing named source URLs as SourceInfo entries.
 */
package com.lanbemex.player

import com.google.gson.annotations.SerializedName

data class MasterConfig(
    @SerializedName("sources")
    val sources: List<SourceInfo>
)
