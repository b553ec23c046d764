package com.melvinia.beacon.core.common

import okio.BufferedSource
import retrofit2.Converter

interface JsonParser {
    fun getConverterFactory(): Converter.Factory
    fun <T> adapterFor(type: Class<T>): JsonAdapter2<T>
    fun <T> parameterizedAdapter(type: Class<T>, vararg typeArgs: Class<*>): JsonAdapter2<T>
}

interface JsonAdapter2<T> {
    fun fromJson(json: String): T?
    fun fromJson(source: BufferedSource): T?
    fun toJson(obj: T?): String
}
