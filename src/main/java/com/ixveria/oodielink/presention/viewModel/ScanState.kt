/*
 * The states of the QR session read: idle, loading, or finished with a message.
 */
package com.ixveria.oodielink.presention.viewModel

sealed class ScanState {
    object Idle : ScanState()
    object Loading : ScanState()
    data class Success(val message: String) : ScanState()
    data class Error(val message: String) : ScanState()
}
