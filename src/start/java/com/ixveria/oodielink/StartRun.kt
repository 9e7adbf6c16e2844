package com.ixveria.oodielink

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/**
 * The start (not a test; `mvn -q test-compile exec:exec@start`): the backend stand-in on
 * 127.0.0.1, then the app under Robolectric, its host here, as Android runs it: the Application,
 * then the launcher activity, with the permissions a user grants, a working network and the
 * device location fix given as -Dstart.lat / -Dstart.lon (all set up by AppEnv). For a bounded
 * time it prints the texts on screen each time they change, then stops the stand-in.
 */
@RunWith(AndroidJUnit4::class)
class StartRun {
    private val env = AppEnv()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    @Test
    fun run() {
        val lat = System.getProperty("start.lat").toDouble()
        val lon = System.getProperty("start.lon").toDouble()
        env.setLocation(lat, lon)
        println("Backend stand-in at ${env.backend.baseUrl()}, device location $lat,$lon")

        val startedAt = System.currentTimeMillis()
        env.launch()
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
}
