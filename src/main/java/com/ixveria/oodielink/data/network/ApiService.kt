package com.ixveria.oodielink.data.network

import com.ixveria.oodielink.data.model.CheckCitiesResponse
import com.ixveria.oodielink.data.model.CheckConnectReq
import com.ixveria.oodielink.data.model.CheckConnectResponse
import com.ixveria.oodielink.data.model.CheckOpenCloseResponse
import com.ixveria.oodielink.data.model.CloseUserResponse
import com.ixveria.oodielink.data.model.LastVersionResponse
import com.ixveria.oodielink.data.model.NotificationRule
import com.ixveria.oodielink.data.model.ReadSessionResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {

    @GET("api/sessions/{guid}")
    suspend fun readSession(@Path("guid") guid: String): Response<ReadSessionResponse>

    @POST("api/heartbeat")
    suspend fun checkConnection(@Body request: CheckConnectReq): Response<CheckConnectResponse>

    @POST("api/users/{userId}/close")
    suspend fun closeUser(@Path("userId") userId: Int): Response<CloseUserResponse>

    @GET("api/open-close")
    suspend fun checkOpenClose(
        @Query("userId") userId: Int,
        @Query("guid") guid: String
    ): Response<CheckOpenCloseResponse>

    @GET("api/version/latest")
    suspend fun checkLatestVersion(): Response<LastVersionResponse>

    @GET("api/cities/check")
    suspend fun cityCheck(
        @Query("lat") lat: Double,
        @Query("lon") lon: Double
    ): Response<CheckCitiesResponse>

    @GET("api/notification-rules")
    suspend fun getNotificationRules(): Response<List<NotificationRule>>
}
