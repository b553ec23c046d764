package com.melvinia.beacon.sdk.core.di

import org.koin.core.Koin
import org.koin.core.KoinApplication
import org.koin.core.component.KoinComponent

/**
 * Resolves from the SDK's own Koin instance, kept apart from any Koin the host app starts.
 */
interface BeaconKoinHolder : KoinComponent {
    override fun getKoin(): Koin = BeaconKoin.koin
}

object BeaconKoin {
    internal var app: KoinApplication? = null

    val koin: Koin
        get() = app?.koin ?: throw IllegalStateException("Beacon is not initialised: call Beacon.Builder().build() first")
}
