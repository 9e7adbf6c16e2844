/*
 * Loading carries nothing, while Success and Error each carry a message string.
 */
package com.ixveria.oodielink.presention.viewModel

sealed class CloseUserState {
    object Loading : CloseUserState()
    data class Success(val message: String) : CloseUserState()
    data class Error(val message: String) : CloseUserState()
}
