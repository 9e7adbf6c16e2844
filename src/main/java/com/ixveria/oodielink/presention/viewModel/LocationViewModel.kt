package com.ixveria.oodielink.presention.viewModel

import androidx.lifecycle.ViewModel

import com.ixveria.oodielink.data.model.LatLngModel
import com.ixveria.oodielink.system.LocationUpdatesDataSource

import kotlinx.coroutines.flow.StateFlow

class LocationViewModel(
    private val dataSource: LocationUpdatesDataSource
) : ViewModel() {

    // فلو الموقع اللي بيجي من الـ DataSource
    val location: StateFlow<LatLngModel?> = dataSource.locationFlow

    // ابدأ استقبال التحديثات
    fun start() {
        dataSource.startLocationUpdates()
    }

    // أوقف الاستقبال
    fun stop() {
        dataSource.stopLocationUpdates()
    }

    /**
     * Stops again on clearing, so an explicit stop() followed by onCleared calls
     * stopLocationUpdates twice.
     */
    override fun onCleared() {
        super.onCleared()
        // تأكد من الإيقاف عند التدمير
        dataSource.stopLocationUpdates()
    }
}
