package com.ixveria.oodielink.system

import com.ixveria.oodielink.data.repository.NetworkRepository

class CloseUserUseCase(
    private val networkRepository: NetworkRepository,
    private val prefs: AppPreferences
) {
    /**
     * True when the server closed the user (metas.result "success"); the session is then cleared
     * from the preferences, as CloseViewModel.closeUser does.
     */
    suspend fun execute(userId: Int): Boolean {
        val response = networkRepository.closeUser(userId)
        val ok = response.isSuccessful && response.body()?.metas?.result == "success"
        if (ok) prefs.clear()
        return ok
    }
}
