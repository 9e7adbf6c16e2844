package com.ixveria.oodielink

import android.app.Notification
import android.app.NotificationManager
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixveria.oodielink.data.repository.NetworkRepository
import com.ixveria.oodielink.presention.view.HeartbeatService
import com.ixveria.oodielink.presention.viewModel.NotificationsViewModel
import com.ixveria.oodielink.system.AppNotificationListener
import com.ixveria.oodielink.system.ConnectionState
import com.ixveria.oodielink.system.ConnectionStatusStore
import com.ixveria.oodielink.system.SyncNotificationsRulesUseCase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MonitoringTest {
    @get:Rule
    val env = AppEnv()

    private val status get() = env.koin<ConnectionStatusStore>().state.value

    private fun listenerWithRules(): AppNotificationListener {
        runBlocking { env.koin<SyncNotificationsRulesUseCase>().execute() }
        return Robolectric.buildService(AppNotificationListener::class.java).create().get()
    }

    private fun AppNotificationListener.post(pkg: String, id: Int, title: String, text: String) =
        shadowOf(this).addActiveNotification(pkg, id,
            Notification.Builder(env.app, "test").setContentTitle(title).setContentText(text).build())

    private fun AppNotificationListener.active(pkg: String) = activeNotifications.first { it.packageName == pkg }

    @Test
    fun onlyAMatchingNotificationMakesTheUserOnline() {
        val listener = listenerWithRules()
        listener.post("com.example.chat", 1, "Chat", "driver is online")
        listener.post("com.ixveria.oodie.driver", 2, "Status", "You are offline")
        listener.onListenerConnected()
        assertEquals(ConnectionState.OFFLINE, status)

        listener.post("com.ixveria.oodie.driver", 3, "Status", "You are   ONLINE\nnow")
        listener.onNotificationPosted(listener.active("com.ixveria.oodie.driver"))
        assertEquals(ConnectionState.ONLINE, status)
    }

    @Test
    fun removingARelevantNotificationClosesTheUserOnceWithin1500Ms() {
        env.openSession()
        val listener = listenerWithRules()
        listener.post("com.ixveria.oodie.partner", 1, "Partner", "shift started")
        val sbn = listener.active("com.ixveria.oodie.partner")

        listener.onNotificationRemoved(sbn)
        env.waitFor(1_000) { !env.backend.isOpen(AppEnv.USER_ID) }

        env.openSession()
        listener.onNotificationRemoved(sbn)
        Thread.sleep(500)
        assertTrue(env.backend.isOpen(AppEnv.USER_ID))
    }

    @Test
    fun failedRulesSyncReportsOffline() {
        env.backend.stop()
        val viewModel = env.koin<NotificationsViewModel>()
        viewModel.startAfterSplash()
        env.waitFor { viewModel.isOnline.value == false }
    }

    @Test
    fun heartbeatIsSentWhileOnlineAndTheServiceStopsOtherwise() {
        env.openSession()
        env.prefs.putBoolean("isOnline", true)
        env.prefs.putBoolean("hasMessage", true)
        env.koin<NetworkRepository>()
        val running = Robolectric.buildService(HeartbeatService::class.java).create().startCommand(0, 1)

        val nm = env.app.getSystemService(NotificationManager::class.java)
        env.waitFor {
            shadowOf(nm).getNotification(9911)?.extras?.getCharSequence(Notification.EXTRA_TEXT)
                ?.startsWith("Sent ✓") == true
        }
        assertTrue(env.backend.lastHeartbeat(AppEnv.USER_ID) != null)
        running.destroy()

        env.prefs.putBoolean("isOnline", false)
        val stopped = Robolectric.buildService(HeartbeatService::class.java).create().startCommand(0, 1)
        env.waitFor { shadowOf(stopped.get()).isStoppedBySelf }
        stopped.destroy()
    }
}
