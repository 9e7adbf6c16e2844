package com.ixveria.oodielink

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixveria.oodielink.fireBase.analytic.AnalyticsTracker
import com.ixveria.oodielink.presention.viewModel.CloseViewModel
import com.ixveria.oodielink.presention.viewModel.ScanQrViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AnalyticsRulesTest {
    @get:Rule
    val env = AppEnv()

    private val events = mutableListOf<String>()
    private val recorder = object : AnalyticsTracker {
        override fun event(name: String, params: Map<String, Any>) {
            events += name
        }
    }

    private fun count(name: String) = events.count { it == name }

    @Test
    fun throttledAndOnceOnlyEventsAreLoggedOnce() {
        val close = CloseViewModel(env.koin(), env.koin(), env.koin(), recorder)
        close.onCheckOpenCloseTick()
        close.onCheckOpenCloseTick()
        assertEquals(1, count("close_check_openclose_tick"))

        close.onNavigateFromClose("qrcode")
        close.onNavigateFromClose("qrcode")
        close.onScreenOpen()
        close.onNavigateFromClose("qrcode")
        assertEquals(2, count("navigate_from_close"))

        val scan = ScanQrViewModel(env.koin(), env.koin(), env.koin(), recorder)
        scan.onQrParsed(7)
        scan.onQrParsed(7)
        scan.onQrParsed(8)
        scan.onScreenOpen()
        scan.onQrParsed(8)
        assertEquals(3, count("scan_qr_parsed"))
    }
}
