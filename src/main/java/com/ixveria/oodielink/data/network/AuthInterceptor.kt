package com.ixveria.oodielink.data.network

import com.ixveria.oodielink.system.AppPreferences
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds "Authorization: Bearer <token>" with the token set last, else the stored "token"; adds
 * nothing when neither is known.
 */
class AuthInterceptor(
    @Volatile private var token: String?,
    private val prefs: AppPreferences
) : Interceptor {

    fun setToken(token: String?) {
        this.token = token
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val current = token?.takeIf { it.isNotBlank() } ?: prefs.getString("token", "")
        val request = if (current.isBlank()) chain.request()
        else chain.request().newBuilder().header("Authorization", "Bearer $current").build()
        return chain.proceed(request)
    }
}
