/*
 * The steps of sign-in; only a failure carries a message to show.
 */
package com.ixveria.oodielink.presention.viewModel

sealed class SignInState{
    object Nothing : SignInState()
    object Loading : SignInState()
    object Success : SignInState()
    data class Error(val message: String) : SignInState()
}
