package com.ixveria.oodielink

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixveria.oodielink.backend.BackendStub
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.nio.file.Paths
import java.util.logging.Level
import java.util.logging.Logger

/**
 * The start (not a test; `mvn -q test-compile exec:exec@start`): the backend stand-in on
 * 127.0.0.1, then the app under Robolectric, its host here, as Android runs it: the Application,
 * then the launcher activity, with the permissions a user grants, a working network and the
 * device location fix given as -Dstart.lat / -Dstart.lon. For a bounded time it prints the texts
 * on screen each time they change, then stops the stand-in.
 */
@RunWith(AndroidJUnit4::class)
class StartRun {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val httpLog = Logger.getLogger("okhttp3.OkHttpClient").apply { level = Level.WARNING }

    @Test
    fun run() {
        val backend = BackendStub.start(0, Paths.get("stubs/backend/backend.properties"))
        System.setProperty("oodielink.baseUrl", backend.baseUrl())
        try {
            val app: Application = ApplicationProvider.getApplicationContext()
            shadowOf(app).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS
            )
            Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
                "${app.packageName}/com.ixveria.oodielink.system.AppNotificationListener")

            val cm = app.getSystemService(ConnectivityManager::class.java)
            val internet = ShadowNetworkCapabilities.newInstance()
            shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, internet)

            val lm = app.getSystemService(LocationManager::class.java)
            shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            val fix = Location(LocationManager.GPS_PROVIDER).apply {
                latitude = System.getProperty("start.lat").toDouble()
                longitude = System.getProperty("start.lon").toDouble()
                time = System.currentTimeMillis()
            }
            shadowOf(lm).simulateLocation(fix)

            println("Backend stand-in at ${backend.baseUrl()}, device location ${fix.latitude},${fix.longitude}")
            val startedAt = System.currentTimeMillis()
            ActivityScenario.launch(MainActivity::class.java).use {
                var shown: List<String>? = null
                while (System.currentTimeMillis() - startedAt < 25_000) {
                    val texts = compose.onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true)
                        .fetchSemanticsNodes()
                        .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
                    if (texts != shown) {
                        val seconds = (System.currentTimeMillis() - startedAt) / 1000.0
                        println("[%5.1f s] %s".format(seconds, texts.joinToString(" | ").ifEmpty { "(splash: logo and progress, no text)" }))
                        shown = texts
                    }
                    Thread.sleep(200)
                    // The screens' delays run on Compose's test clock: keep it in step with real time.
                    compose.mainClock.advanceTimeBy(200)
                }
            }
        } finally {
            stopKoin()
            backend.stop()
            httpLog.level = Level.INFO
        }
    }
}
