/*
 * Uses the same five JSON keys as the open/close check reply, but here model is an untyped list
 * and metas is a Metas.
 */
package com.ixveria.oodielink.data.model

import com.google.gson.annotations.SerializedName

data class CloseUserResponse(
    @SerializedName("model")
    val model: List<Any>,

    @SerializedName("CountLarge")
    val countLarge: List<Any>,

    @SerializedName("CountSmall")
    val countSmall: List<Any>,

    @SerializedName("metas")
    val metas: Metas,

    @SerializedName("errors")
    val errors: Map<String, Any>
)
