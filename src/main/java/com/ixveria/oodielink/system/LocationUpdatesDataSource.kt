package com.ixveria.oodielink.system

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat
import com.ixveria.oodielink.data.model.LatLngModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Device location from the platform LocationManager (GPS and network providers); null until a fix.
 */
class LocationUpdatesDataSource(private val context: Context) {

    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private val _locationFlow = MutableStateFlow<LatLngModel?>(null)
    val locationFlow: StateFlow<LatLngModel?> = _locationFlow.asStateFlow()

    private val listener = LocationListener { publish(it) }

    @SuppressLint("MissingPermission")
    fun startLocationUpdates() {
        // Without permission nothing is published, and the caller's wait runs out.
        if (!hasLocationPermission()) return

        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { locationManager.isProviderEnabled(it) }

        providers.mapNotNull { locationManager.getLastKnownLocation(it) }
            .maxByOrNull { it.time }
            ?.let { publish(it) }

        providers.forEach {
            locationManager.requestLocationUpdates(it, 2000L, 0f, listener, Looper.getMainLooper())
        }
    }

    fun stopLocationUpdates() {
        locationManager.removeUpdates(listener)
    }

    private fun publish(location: Location) {
        _locationFlow.value = LatLngModel(location.latitude, location.longitude)
    }

    private fun hasLocationPermission(): Boolean =
        listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
}
