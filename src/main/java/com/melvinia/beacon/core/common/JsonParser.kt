/*
 * Hides the JSON library behind a Retrofit converter factory and typed adapters that read strings
 * or Okio sources and write JSON.
 */
package com.melvinia.beacon.core.common

import okio.BufferedSource
import retrofit2.Converter

interface JsonParser {
    fun getConverterFactory(): Converter.Factory
    fun <T> adapterFor(type: Class<T>): JsonTypeAdapter<T>
    fun <T> parameterizedAdapter(type: Class<T>, vararg typeArgs: Class<*>): JsonTypeAdapter<T>
}

interface JsonTypeAdapter<T> {
    fun fromJson(json: String): T?
    fun fromJson(source: BufferedSource): T?
    fun toJson(obj: T?): String
}
