package com.ixveria.oodielink

import com.ixveria.oodielink.data.model.NotificationRule
import com.ixveria.oodielink.presention.viewModel.isNewerVersion
import com.ixveria.oodielink.system.NotificationMatcher
import com.ixveria.oodielink.system.normalize
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {

    @Test
    fun serverVersionIsNewerOnlyWhenANumericPartIsGreater() {
        assertTrue(isNewerVersion("1.1", "1.0"))
        assertTrue(isNewerVersion("1.10", "1.9"))
        assertTrue(isNewerVersion("1.0.1", "1.0"))
        assertFalse(isNewerVersion("1.0.0", "1.0"))
        assertFalse(isNewerVersion("0.9.9", "1.0"))
        assertFalse(isNewerVersion("", "1.0"))
    }

    @Test
    fun notificationMatchesItsPackagesTextsAfterNormalizing() {
        val rules = listOf(
            NotificationRule("com.driver", listOf("  Online ")),
            NotificationRule("com.partner", emptyList())
        )
        val matcher = NotificationMatcher()
        assertEquals("you are online", normalize("  You  are\n\tONLINE "))
        assertTrue(matcher.isMatched("com.driver", "You are ONLINE\nnow", rules))
        assertFalse(matcher.isMatched("com.driver", "You are offline", rules))
        assertFalse(matcher.isMatched("com.other", "online", rules))
        assertTrue(matcher.isMatched("com.partner", "anything at all", rules))
    }
}
