package com.ixveria.oodielink.system

import com.ixveria.oodielink.data.model.NotificationRule
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class NotificationsRulesCache {

    private val _ready = MutableStateFlow(false)
    val ready: StateFlow<Boolean> = _ready.asStateFlow()

    private val _packages = MutableStateFlow<List<NotificationRule>>(emptyList())
    val packages: StateFlow<List<NotificationRule>> = _packages.asStateFlow()

    fun setReady(ready: Boolean) {
        _ready.value = ready
    }

    fun setPackages(rules: List<NotificationRule>) {
        _packages.value = rules
    }
}
