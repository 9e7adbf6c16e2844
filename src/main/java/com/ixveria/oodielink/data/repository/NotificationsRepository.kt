package com.ixveria.oodielink.data.repository

import com.ixveria.oodielink.data.model.NotificationRule
import retrofit2.Response

interface NotificationsRepository {
    suspend fun getRules(): Response<List<NotificationRule>>
}
