package com.melvinia.beacon.internal.core.model.adapter

import com.melvinia.beacon.internal.core.model.BeaconAuthType
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

/**
 * Custom Moshi adapters, tried before the reflection adapter.
 */
internal object BeaconCoreMoshiAdapters {
    fun get(): List<Any> = listOf(BeaconAuthTypeAdapter())

    /** An auth type this SDK does not know reads as basic. */
    class BeaconAuthTypeAdapter {
        @FromJson
        fun fromJson(value: String): BeaconAuthType =
            BeaconAuthType.values().firstOrNull { it.name == value } ?: BeaconAuthType.basic

        @ToJson
        fun toJson(value: BeaconAuthType): String = value.name
    }
}
