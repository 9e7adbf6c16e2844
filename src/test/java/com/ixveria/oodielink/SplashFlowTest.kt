package com.ixveria.oodielink

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SplashFlowTest {
    private val env = AppEnv()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    private fun text(id: Int) = compose.activity.getString(id)

    @Test
    fun startsAtSplashAndRoutesToQrLoginInsideACity() {
        env.setLocation(AppEnv.RIYADH_LAT, AppEnv.RIYADH_LON)
        compose.waitUntil(20_000) {
            compose.onAllNodesWithTextCount(text(R.string.scan_qr_title)) > 0
        }
        compose.onNodeWithText(text(R.string.scan_qr_title)).assertIsDisplayed()
    }
}

fun androidx.compose.ui.test.junit4.AndroidComposeTestRule<*, *>.onAllNodesWithTextCount(text: String) =
    onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().size
