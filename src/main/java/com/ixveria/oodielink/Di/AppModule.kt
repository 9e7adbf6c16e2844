/*
 * Koin module that wires the app's object graph. View models are factories, so each injection
 * builds a fresh one, while clients, repositories, caches and stores are singles shared app-wide.
 * Requests go from the repositories through ApiService, the Retrofit instance and the unnamed
 * OkHttpClient, which adds the shared AuthInterceptor and logger; the named "downloadClient" is a
 * separate client for long transfers. Koin builds each single on its first get, so the order of
 * definitions here does not matter.
 */
package com.ixveria.oodielink.Di

import android.content.Context
import android.content.pm.ApplicationInfo
import com.google.firebase.firestore.FirebaseFirestore
import com.ixveria.oodielink.data.network.ApiService
import com.ixveria.oodielink.data.network.AuthInterceptor
import com.ixveria.oodielink.data.repository.NetworkRepository
import com.ixveria.oodielink.data.repository.NotificationsRepository
import com.ixveria.oodielink.fireBase.analytic.AnalyticsTracker
import com.ixveria.oodielink.fireBase.analytic.FirebaseAnalyticsTracker
import com.ixveria.oodielink.presention.view.HeartbeatHolder
import com.ixveria.oodielink.presention.viewModel.CloseViewModel
import com.ixveria.oodielink.presention.viewModel.LocationViewModel
import com.ixveria.oodielink.presention.viewModel.NotificationsViewModel
import com.ixveria.oodielink.presention.viewModel.ScanQrViewModel
import com.ixveria.oodielink.presention.viewModel.UpdateViewModel
import com.ixveria.oodielink.system.AppPreferences
import com.ixveria.oodielink.system.CloseUserUseCase
import com.ixveria.oodielink.system.ConnectionStatusStore
import com.ixveria.oodielink.system.LocationUpdatesDataSource
import com.ixveria.oodielink.system.NotificationMatcher
import com.ixveria.oodielink.system.NotificationsRepositoryImpl
import com.ixveria.oodielink.system.NotificationsRulesCache
import com.ixveria.oodielink.system.ScanTrigger
import com.ixveria.oodielink.system.SyncNotificationsRulesUseCase
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File
import java.util.concurrent.TimeUnit

// The HTTP loggers log only in a debuggable build, since headers carry the token.
private fun Context.isDebuggable() = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

val appModule = module {
    // Each get() is resolved by the type of the matching constructor parameter, so every parameter
    // type needs a definition in a loaded module.
    factory { ScanQrViewModel(get(), get(), get(),get()) }
    factory { CloseViewModel(get(), get(), get(),get()) }
    // The qualifier picks the download client; a plain get() would resolve the unnamed client,
    // whose 10-minute callTimeout would cut off long downloads.
    factory {
        UpdateViewModel(
            repo = get(),
            downloadClient = get(named("downloadClient")),
            locationViewModel = get(),
            analytics = get()

        )
    }
    // A new LocationViewModel is built per injection, including the one inside each
    // UpdateViewModel, but all of them share the single LocationUpdatesDataSource.
    factory { LocationViewModel (dataSource = get()) }
    single { LocationUpdatesDataSource(context = androidContext()) }

    // BODY level logs full request and response bodies; this shared logger is injected only into
    // the unnamed client.
    single {
        HttpLoggingInterceptor().apply {
            level = if (androidContext().isDebuggable())
                HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        }
    }
    single {
        CloseUserUseCase(
            networkRepository = get(),
            prefs = get()
        )
    }
    // Shares the AuthInterceptor single with the main client but has no cache, and a callTimeout
    // of 0, which OkHttp treats as no limit on the whole call. Connect, read and write still fail
    // after 30 s, 5 min and 5 min without progress.
    single(named("downloadClient")) {
        OkHttpClient.Builder()
            // توکن/سیشن برای لینک‌های دانلود خودت لازم است:
            .addInterceptor(get<AuthInterceptor>())
            // لاگ فقط هدرها (بدنه رو للاگ نگیر!)
            .addInterceptor(
                HttpLoggingInterceptor().apply {
                    // Built inline rather than reusing the shared logger, whose level is BODY.
                    level = if (androidContext().isDebuggable())
                        HttpLoggingInterceptor.Level.HEADERS else HttpLoggingInterceptor.Level.NONE
                }
            )
            // تایم‌اوت‌های واقعی برای فایل‌های حجیم
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.MINUTES)
            .writeTimeout(5, TimeUnit.MINUTES)
            .callTimeout(0, TimeUnit.SECONDS)  // نامحدود
            .retryOnConnectionFailure(true)
            .build()
    }
    // Default client for every unqualified get<OkHttpClient>(), including Retrofit's. Responses
    // are cached under cacheDir/http_cache up to 50L * 1024 * 1024 = 52,428,800 bytes, and
    // callTimeout caps each call, retries included, at 10 minutes.
    single {
        OkHttpClient.Builder()
            .addInterceptor(get<AuthInterceptor>())
            .addInterceptor(get<HttpLoggingInterceptor>())
            .retryOnConnectionFailure(true)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.MINUTES)
            .writeTimeout(5, TimeUnit.MINUTES)
            .callTimeout(10, TimeUnit.MINUTES)
            .cache(Cache(File(androidContext().cacheDir, "http_cache"), 50L * 1024 * 1024))
            .build()
    }

    // Retrofit + GsonConverter برای JSON
    single {
        // Retrofit rejects a base URL whose path does not end in "/". The system property
        // oodielink.baseUrl points the app at another server (the backend stand-in here).
        Retrofit.Builder()
            .baseUrl(System.getProperty("oodielink.baseUrl") ?: "https://api.backend.example/")
            .client(get())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    // ApiService ساخته‌شده از Retrofit مرکزی (برای لایه‌ی Data ضروری)
    single<ApiService> { get<Retrofit>().create(ApiService::class.java) }
    single<NetworkRepository> { NetworkRepository(apiService = get()) }

    // AppPreferences
    single { AppPreferences(androidContext()) }

    // As a single, both OkHttp clients add this same interceptor instance; the first constructor
    // argument is passed as null.
    single { AuthInterceptor(null, get()) }
    // Single, so the cache given to SyncNotificationsRulesUseCase is the same object every
    // NotificationsViewModel receives.
    single { NotificationsRulesCache() }
    single { ConnectionStatusStore() }
    single { NotificationMatcher() }
    single<NotificationsRepository> { NotificationsRepositoryImpl(api = get()) }
    // Bound to the AnalyticsTracker interface, so consumers ask for the interface and get the
    // Firebase implementation.
    single<AnalyticsTracker> { FirebaseAnalyticsTracker(context = androidContext()) }

    single {
        SyncNotificationsRulesUseCase(
            repo = get(),
            cache = get()
        )
    }
    single { ScanTrigger() }
    // Building this instance also assigns it to HeartbeatHolder.repo, so that field is set only
    // once Koin has created the repository from this definition.
    single { NetworkRepository(apiService = get()).also { HeartbeatHolder.repo = it } }
    // Factory, so each caller gets its own view model while sharing the sync use case, cache,
    // status store, scan trigger and preferences singles.
    factory {
        NotificationsViewModel(
            syncUseCase = get(),
            cache = get(),
            status = get(),
            context = androidContext(),
            scanTrigger = get(),
            appPreferences = get()
        )
    }
    // Registers Firestore's default instance so it can be injected like the other singles.
    single<FirebaseFirestore> {
        FirebaseFirestore.getInstance()
    }

}
