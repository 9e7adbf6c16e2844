package com.ixveria.oodielink.data.model

data class LatLngModel(
    val lat: Double,
    val lon: Double
)
