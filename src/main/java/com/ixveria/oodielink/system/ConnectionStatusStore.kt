package com.ixveria.oodielink.system

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

enum class ConnectionState { ONLINE, OFFLINE, CHECKING }

class ConnectionStatusStore {

    private val _state = MutableStateFlow(ConnectionState.CHECKING)
    val state: StateFlow<ConnectionState> = _state.asStateFlow()

    fun online() {
        _state.value = ConnectionState.ONLINE
    }

    fun offline() {
        _state.value = ConnectionState.OFFLINE
    }

    fun checking() {
        _state.value = ConnectionState.CHECKING
    }
}
