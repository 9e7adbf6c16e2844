package com.ixveria.oodielink

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ixveria.oodielink.backend.BackendStub
import com.ixveria.oodielink.system.AppPreferences
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.rules.ExternalResource
import org.koin.core.context.GlobalContext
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
    var scenario: ActivityScenario<MainActivity>? = null
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val prefs get() = AppPreferences(app)

    inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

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
        // FileProvider keeps its roots in a static cache, while each test has its own files dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .get(null) as MutableMap<*, *>).clear()
    }

    override fun after() {
        scenario?.close()
        stopKoin()
        backend.stop()
    }

    fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    fun activity(): MainActivity {
        var activity: MainActivity? = null
        scenario!!.onActivity { activity = it }
        return activity!!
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

    /** Opens user 7's session on the server, as a scanned QR login does, and stores it. */
    fun openSession() {
        val request = Request.Builder().url(backend.baseUrl() + "api/sessions/$GUID")
            .header("Authorization", "Bearer $TOKEN").build()
        OkHttpClient().newCall(request).execute().close()
        prefs.putString("guid", GUID)
        prefs.putString("token", TOKEN)
        prefs.putInt("userId", USER_ID)
    }

    /** Runs the main looper until [condition] holds, for up to [timeoutMs] of real time. */
    fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    companion object {
        const val RIYADH_LAT = 24.7136
        const val RIYADH_LON = 46.6753
        const val GUID = "6f1c2a9e-guid-0007"
        const val TOKEN = "token-0007"
        const val USER_ID = 7
    }
}

fun ComposeTestRule.hasNode(text: String) =
    onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 20_000) =
    waitUntil(timeoutMs) { hasNode(text) }
