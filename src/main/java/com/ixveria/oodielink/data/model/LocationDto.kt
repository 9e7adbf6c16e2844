package com.ixveria.oodielink.data.model

import com.google.gson.annotations.SerializedName

data class LocationDto(
    @SerializedName("Latitude") val latitude: Double? = null,
    @SerializedName("Longitude") val longitude: Double? = null
)
