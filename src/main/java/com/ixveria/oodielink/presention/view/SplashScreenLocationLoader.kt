/*
 * Suspends until the view model's location flow yields a usable fix, then returns it.
 */
package com.ixveria.oodielink.presention.view

import com.ixveria.oodielink.data.model.LatLngModel
import com.ixveria.oodielink.presention.viewModel.LocationViewModel

import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

internal class SplashScreenLocationLoader(private val locationViewModel: LocationViewModel) {
    suspend fun load(): LatLngModel {
        // A fix with lat 51.5 and lon 0.0 is skipped, because either coordinate being zero fails
        // the check.
        return locationViewModel.location
            .filterNotNull()
            .first { it.lat != 0.0 && it.lon != 0.0 }
    }
}
