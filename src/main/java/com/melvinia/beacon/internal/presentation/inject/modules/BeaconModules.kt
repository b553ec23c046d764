/*
 * Builds the Koin module list: a core module, then the repository, domain and rating modules. The
 * core module binds the context, datastore, helpers, one OkHttp client, a Retrofit-backed
 * RemoteApiClient and the chat repositories. Each request passes beaconHeaders, then
 * CookieInterceptor, then the network-level cookie collector, and both cookie pieces share one
 * InMemoryCookieDatastore.
 */
package com.melvinia.beacon.internal.presentation.inject.modules

import android.content.Context
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.chat.mapper.ChatEventMapper
import com.melvinia.beacon.chat.mapper.UuidGenerator
import com.melvinia.beacon.core.domain.repository.BeaconRepository
import com.melvinia.beacon.core.util.addLoggingInterceptors
import com.melvinia.beacon.core.util.defaultTimeouts
import com.melvinia.beacon.core.validation.MoshiSerializer
import com.melvinia.beacon.internal.core.api.interceptors.CookieDatastore
import com.melvinia.beacon.internal.core.api.interceptors.CookieInterceptor
import com.melvinia.beacon.internal.core.api.interceptors.InMemoryCookieDatastore
import com.melvinia.beacon.internal.core.util.AndroidDeviceTime
import com.melvinia.beacon.internal.core.util.DeviceTime
import com.melvinia.beacon.internal.data.chat.BeaconChatRepository
import com.melvinia.beacon.internal.data.chat.ChatSession
import com.melvinia.beacon.internal.data.remote.BeaconApiService
import com.melvinia.beacon.internal.data.remote.RemoteApiClient
import com.melvinia.beacon.internal.presentation.common.BeaconColors
import com.melvinia.beacon.internal.presentation.common.ErrorHandler
import com.melvinia.beacon.internal.presentation.common.StringResolver
import com.melvinia.beacon.internal.presentation.common.SchedulerProvider
import com.melvinia.beacon.internal.presentation.ui.chat.rating.ratingModule
import com.melvinia.beacon.repository.impl.BeaconConversationRepository
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import org.koin.core.module.Module
import org.koin.dsl.module
import retrofit2.Retrofit

/** The help-centre server; the setting torrovik.apiHost (scheme, host and port) takes its place. */
internal fun beaconApiBaseUrl(): String =
    (System.getProperty("torrovik.apiHost") ?: "https://beaconapi.example") + "/beacon/"

/** Sends the beacon id and who is asking with every request; the signature only in secure mode. */
internal fun beaconHeaders(datastore: BeaconDatastore) = Interceptor { chain ->
    val request = chain.request().newBuilder()
        .header("X-Beacon-Id", datastore.beaconId)
        .header("X-Install-Id", datastore.installId)
        .apply {
            // The optional headers are added only when set: an empty email or signature and a null
            // name add nothing.
            if (datastore.email.isNotEmpty()) header("X-Email", datastore.email)
            datastore.name?.let { header("X-Name", it) }
            if (datastore.signature.isNotEmpty()) header("X-Signature", datastore.signature)
        }
        .build()
    chain.proceed(request)
}

/**
 * Everything the view models of the domain module resolve, then that module itself.
 */
internal fun beaconModules(context: Context, datastore: BeaconDatastore): List<Module> = listOf(
    module {
        // Each single is created once per Koin container on first use and shared. get() resolves
        // by type, so the order of these declarations does not matter.
        single<Context> { context }
        single { datastore }
        single { BeaconColors() }
        single { StringResolver(get()) }
        single<DeviceTime> { AndroidDeviceTime() }
        single { SchedulerProvider() }
        single { ErrorHandler() }
        single { InMemoryCookieDatastore() }
        // The concrete store is also exposed as CookieDatastore, so the interceptor and the
        // collector share one instance. A separate single here would split the cookies between two
        // stores.
        single<CookieDatastore> { get<InMemoryCookieDatastore>() }
        single {
            // Application interceptors run in the order added, headers before cookies. The
            // collector is a network interceptor, so it sees each network exchange, redirects
            // included.
            OkHttpClient.Builder()
                .addInterceptor(beaconHeaders(get()))
                .addInterceptor(CookieInterceptor(get()))
                .addNetworkInterceptor(get<InMemoryCookieDatastore>().collector)
                .defaultTimeouts(false)
                .addLoggingInterceptors(get<BeaconDatastore>().logsEnabled)
                .build()
        }
        single {
            // The base url is read when this single is first created, so changing torrovik.apiHost
            // later does not affect the running client.
            RemoteApiClient(
                Retrofit.Builder()
                    .baseUrl(beaconApiBaseUrl())
                    .client(get())
                    .addConverterFactory(MoshiSerializer.getConverterFactory())
                    .build()
                    .create(BeaconApiService::class.java)
            )
        }
        // All five arguments are resolved by type from the bindings in these modules.
        single<BeaconRepository> { BeaconConversationRepository(get(), get(), get(), get(), get()) }
        single { ChatEventMapper() }
        // A new UuidGenerator is built here rather than resolved, and the MoshiSerializer object
        // is passed directly.
        single { BeaconChatRepository(get(), get(), UuidGenerator(), MoshiSerializer, get()) }
        // factory gives a new ChatSession on each resolution, unlike the singles above.
        factory { ChatSession(get(), get()) }
    },
    repositoryModule,
    module(moduleDeclaration = domain),
    ratingModule
)
