package com.ixveria.oodielink.system

import com.ixveria.oodielink.data.network.ApiService
import com.ixveria.oodielink.data.repository.NotificationsRepository

class NotificationsRepositoryImpl(private val api: ApiService) : NotificationsRepository {
    override suspend fun getRules() = api.getNotificationRules()
}
