package com.ixveria.oodielink.data.repository

import com.ixveria.oodielink.data.model.CheckConnectReq
import com.ixveria.oodielink.data.network.ApiService

class NetworkRepository(private val apiService: ApiService) {

    suspend fun readSession(guid: String) = apiService.readSession(guid)

    suspend fun checkConnection(request: CheckConnectReq) = apiService.checkConnection(request)

    suspend fun closeUser(userId: Int) = apiService.closeUser(userId)

    suspend fun checkOpenClose(userId: Int, guid: String) = apiService.checkOpenClose(userId, guid)

    suspend fun checkLatestVersion() = apiService.checkLatestVersion()

    suspend fun cityCheck(lat: Double, lon: Double) = apiService.cityCheck(lat, lon)
}
