/*
 * Reply saying whether ads exist. The total count, the LocationDto and the Reason can be absent,
 * while Message is declared non-null.
 */
package com.ixveria.oodielink.data.model

import com.google.gson.annotations.SerializedName

data class IsThereAdvertiseResponse(
    @SerializedName("HasAdvertises")
    val hasAdvertises: Boolean,

    @SerializedName("TotalAdsInLocation")
    val totalAdsInLocation: Int? = null,

    @SerializedName("Location")
    val location: LocationDto? = null,

    @SerializedName("Reason")
    val reason: String? = null,

    @SerializedName("Message")
    val message: String
)
