/*
 * Closed set of four payload-free singleton states, so exhaustive when needs no else.
 */
package com.ixveria.oodielink.presention.viewModel

sealed class AdsState {
    object Idle : AdsState()
    object Checking : AdsState()
    object HasAds : AdsState()
    object NoAds : AdsState()
}
