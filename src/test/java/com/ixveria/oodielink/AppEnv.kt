package com.ixveria.oodielink

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.ixveria.oodielink.backend.BackendStub
import org.junit.rules.ExternalResource
import org.koin.core.context.stopKoin
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.nio.file.Paths

/**
 * The device and the server around the app under test: the backend stand-in on 127.0.0.1 with
 * its seeded data, the permissions a user grants, a working network, and location fixes.
 */
class AppEnv : ExternalResource() {

    lateinit var backend: BackendStub
    val app: Application get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        backend = BackendStub.start(0, Paths.get("stubs/backend/backend.properties"))
        System.setProperty("oodielink.baseUrl", backend.baseUrl())
        shadowOf(app).grantPermissions(
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS
        )
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            "${app.packageName}/com.ixveria.oodielink.system.AppNotificationListener")
        setInternet(true)
    }

    override fun after() {
        stopKoin()
        backend.stop()
    }

    fun setInternet(available: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (available) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
    }

    /** The device's GPS fix, as the location provider reports it. */
    fun setLocation(lat: Double, lon: Double) {
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lon
            time = System.currentTimeMillis()
        })
    }

    companion object {
        const val RIYADH_LAT = 24.7136
        const val RIYADH_LON = 46.6753
        const val GUID = "6f1c2a9e-guid-0007"
        const val TOKEN = "token-0007"
        const val USER_ID = 7
    }
}
