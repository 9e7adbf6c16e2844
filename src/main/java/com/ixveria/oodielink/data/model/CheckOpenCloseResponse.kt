/*
 * Gson maps a reply whose model is a single boolean, with untyped CountLarge and CountSmall lists,
 * a MetasCheckOpenClose block and an errors map.
 */
package com.ixveria.oodielink.data.model

import com.google.gson.annotations.SerializedName

data class CheckOpenCloseResponse(
    @SerializedName("model") val model: Boolean,
    @SerializedName("CountLarge") val countLarge: List<Any> = emptyList(),
    @SerializedName("CountSmall") val countSmall: List<Any> = emptyList(),
    @SerializedName("metas") val metas: MetasCheckOpenClose,
    @SerializedName("errors") val errors: Map<String, Any> = emptyMap()
)
