package com.ixveria.oodielink.fireBase.analytic

interface AnalyticsTracker {
    fun event(name: String, params: Map<String, Any> = emptyMap())
}
