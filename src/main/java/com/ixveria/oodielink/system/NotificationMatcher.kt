package com.ixveria.oodielink.system

import com.ixveria.oodielink.data.model.NotificationRule

/**
 * Lower case, runs of white space folded to one space, trimmed.
 */
fun normalize(text: String): String = text.lowercase().replace(Regex("\\s+"), " ").trim()

class NotificationMatcher {

    /**
     * True when a rule names pkg and text contains one of its texts; a rule without texts matches
     * every notification of its package.
     */
    fun isMatched(pkg: String, text: String, rules: List<NotificationRule>): Boolean {
        val normalizedText = normalize(text)
        return rules.any { rule ->
            val texts = rule.texts.orEmpty().map(::normalize).filter { it.isNotEmpty() }
            rule.packageName == pkg && (texts.isEmpty() || texts.any { normalizedText.contains(it) })
        }
    }
}
