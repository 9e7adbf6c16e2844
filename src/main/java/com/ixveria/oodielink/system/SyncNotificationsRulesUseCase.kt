package com.ixveria.oodielink.system

import com.ixveria.oodielink.data.repository.NotificationsRepository

class SyncNotificationsRulesUseCase(
    private val repo: NotificationsRepository,
    private val cache: NotificationsRulesCache
) {
    /**
     * Throws when the rules can't be fetched, leaving the cache as it was.
     */
    suspend fun execute() {
        val response = repo.getRules()
        val rules = response.body()
        if (!response.isSuccessful || rules == null) {
            throw IllegalStateException("Rules sync failed: HTTP ${response.code()}")
        }
        cache.setPackages(rules)
        cache.setReady(true)
    }
}
