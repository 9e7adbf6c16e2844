package com.ixveria.oodielink

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixveria.oodielink.system.ConnectionStatusStore
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CloseScreenTest {
    private val env = AppEnv()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    private val closeLabel get() = env.app.getString(R.string.close)

    /** A logged-in user with an open session starts at splash and is routed to close/7. */
    @Before
    fun startWithOpenSession() {
        env.openSession()
        env.setLocation(AppEnv.RIYADH_LAT, AppEnv.RIYADH_LON)
        env.launch()
        compose.waitForText(closeLabel)
    }

    @Test
    fun pollingLeavesForQrLoginOnceTheServerClosesTheSession() {
        assertTrue(env.backend.isOpen(AppEnv.USER_ID))
        env.backend.closeUser(AppEnv.USER_ID)
        compose.waitForText(env.app.getString(R.string.scan_qr_title))
    }

    @Test
    fun closeButtonClosesTheUserAndFinishes() {
        compose.onNodeWithText(closeLabel).performClick()
        env.waitFor { !env.backend.isOpen(AppEnv.USER_ID) }
        assertTrue(env.activity().isFinishing)
    }

    @Test
    fun goingOfflineClosesTheUser() {
        env.koin<ConnectionStatusStore>().offline()
        compose.waitUntil(10_000) { compose.waitForIdle(); !env.backend.isOpen(AppEnv.USER_ID) }
    }
}
