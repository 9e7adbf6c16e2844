package com.ixveria.oodielink

import android.Manifest
import android.content.Intent
import android.location.LocationManager
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.random.Random

@RunWith(AndroidJUnit4::class)
class SplashFlowTest {
    private val env = AppEnv()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    private fun text(id: Int) = env.app.getString(id)

    private fun startedIntents(): List<Intent> =
        generateSequence { shadowOf(env.app).nextStartedActivity }.toList()

    @Test
    fun firstStartAsksPermissionsAndNotificationAccess() {
        shadowOf(env.app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        Settings.Secure.putString(env.app.contentResolver, "enabled_notification_listeners", null)
        env.launch()

        val requested = shadowOf(env.activity()).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(requested.containsAll(listOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)))
        assertTrue(startedIntents().any { it.action == "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS" })
    }

    @Test
    fun insideACityWithNoOpenSessionGoesToQrLogin() {
        env.setLocation(AppEnv.RIYADH_LAT, AppEnv.RIYADH_LON)
        env.launch()
        compose.waitForText(text(R.string.scan_qr_title))
        // No camera opens under Robolectric: the screen stays and says so.
        compose.waitForText(text(R.string.no_camera))
    }

    @Test
    fun outsideEveryCityShowsNoPermissionDialogWhoseCloseFinishes() {
        env.setLocation(30.0444, 31.2357)
        env.launch()
        compose.waitForText(text(R.string.you_dont_have_permission_to_use))
        compose.onNodeWithText(text(R.string.close)).performClick()
        assertTrue(env.activity().isFinishing)
    }

    @Test
    fun offlineShowsRetryAndRetryWithNetworkResumesTheFlow() {
        env.setInternet(false)
        env.setLocation(AppEnv.RIYADH_LAT, AppEnv.RIYADH_LON)
        env.launch()
        compose.waitForText(text(R.string.retry))

        env.setInternet(true)
        compose.onNodeWithText(text(R.string.retry)).performClick()
        compose.waitForText(text(R.string.scan_qr_title))
    }

    @Test
    fun recreatedWhileWaitingForTheFirstFixStillChecksTheCity() {
        val lm = env.app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        env.launch()
        // The splash is waiting for a first fix.
        compose.waitUntil(20_000) { compose.waitForIdle(); shadowOf(lm).locationUpdateListeners.isNotEmpty() }
        env.scenario!!.recreate()

        env.setLocation(AppEnv.RIYADH_LAT, AppEnv.RIYADH_LON)
        compose.waitForText(text(R.string.scan_qr_title))
    }

    @Test
    fun noFixDialogStaysWhenRecreated() {
        env.launch()
        compose.waitForText(text(R.string.you_dont_have_permission_to_use))
        env.scenario!!.recreate()
        compose.waitForIdle()
        assertTrue(compose.hasNode(text(R.string.you_dont_have_permission_to_use)))
    }

    private fun publishUpdate(): File {
        val file = File.createTempFile("oodielink-", ".apk").apply { writeBytes(Random(7).nextBytes(300_000)) }
        env.backend.setLatestVersion("1.1", file.toPath())
        return file
    }

    /** Downloads the published update from its dialog and returns what the installer was handed. */
    private fun downloadAndInstall(): ByteArray {
        env.launch()
        compose.waitForText(text(R.string.new_update_available))
        compose.onNodeWithText(text(R.string.download_update)).performClick()

        compose.waitForText(text(R.string.install_update))
        val uri = startedIntents().last { it.action == Intent.ACTION_INSTALL_PACKAGE }.data!!
        assertEquals("content", uri.scheme)
        return File(env.app.getExternalFilesDir(null), uri.lastPathSegment!!).readBytes()
    }

    @Test
    fun newerVersionDownloadsWholeFileAndStartsTheInstaller() {
        val served = publishUpdate()
        // Version 1.0's download, as large as the new one, left under the server's same file name.
        File(env.app.getExternalFilesDir(null), served.name).writeBytes(ByteArray(300_000) { 2 })
        assertTrue(downloadAndInstall().contentEquals(served.readBytes()))
    }

    @Test
    fun partialDownloadIsResumedWithRange() {
        val served = publishUpdate()
        val dir = env.app.getExternalFilesDir(null)
        // A first attempt left 100,000 bytes; marked so that a restart from zero would show. An
        // interrupted download of version 1.0 left its own part under the server's file name.
        File(dir, "1.1_" + served.name).writeBytes(ByteArray(100_000) { 1 })
        File(dir, served.name).writeBytes(ByteArray(100_000) { 2 })
        val bytes = downloadAndInstall()
        assertEquals(served.length(), bytes.size.toLong())
        assertTrue(bytes.copyOfRange(0, 100_000).all { it == 1.toByte() })
        assertTrue(bytes.copyOfRange(100_000, bytes.size).contentEquals(served.readBytes().copyOfRange(100_000, bytes.size)))
    }
}
