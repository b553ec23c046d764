package com.melvinia.beacon.core.validation

import com.melvinia.beacon.core.common.JsonTypeAdapter
import com.melvinia.beacon.core.common.JsonParser
import com.melvinia.beacon.internal.core.model.adapter.BeaconCoreMoshiAdapters
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okio.BufferedSource
import retrofit2.Converter
import retrofit2.converter.moshi.MoshiConverterFactory
import java.io.IOException

/**
 * This class is in charge of providing the following:
 *
 * * Provide a list of custom Moshi [JsonAdapter][com.squareup.moshi.JsonAdapter] (see [BeaconCoreMoshiAdapters]).
 * * Provide a Kotlin reflection JsonAdapter via factory (see [KotlinJsonAdapterFactory]).
 * * Provide a Retrofit converter factory backed by the same Moshi instance.
 * * Create a parameterized [JsonAdapter][com.squareup.moshi.JsonAdapter], ex `JsonAdapter<List<String>>`
 */
internal object MoshiSerializer : JsonParser {

  private val moshi: Moshi = Moshi
    .Builder()
    .run {
      // Moshi tries adapters in the order added, so these custom adapters win over the reflection
      // factory added after them.
      BeaconCoreMoshiAdapters.get().forEach {
        this.add(it)
      }
      this
    }
    .add(KotlinJsonAdapterFactory())
    .build()

  /**
   * Built once from the same Moshi, so Retrofit bodies use the same custom adapters as adapterFor.
   */
  private val converterFactory = MoshiConverterFactory.create(moshi)

  override fun getConverterFactory(): Converter.Factory = converterFactory

  override fun <T> adapterFor(type: Class<T>): JsonAdapterWrapper<T> {
    return JsonAdapterWrapper(type)
  }

  override fun <T> parameterizedAdapter(type: Class<T>, vararg typeArgs: Class<*>): JsonAdapterWrapper<T> {
    return JsonAdapterWrapper(type, *typeArgs)
  }

  /**
   * Wraps a Moshi [JsonAdapter][com.squareup.moshi.JsonAdapter] for the given type,
   * parameterized by the type arguments when any are given.
   */
  class JsonAdapterWrapper<T>(
    type: Class<T>,
    vararg typeArgs: Class<*>
  ) : JsonTypeAdapter<T> {
    /**
     * Resolved once per wrapper at construction; an unsupported type fails here, not on first use.
     */
    private val adapter: JsonAdapter<T> = when {
      // With type arguments, e.g. (List::class.java, String::class.java), this resolves
      // List<String> instead of a raw List.
      typeArgs.isEmpty() -> moshi.adapter(type)
      else -> moshi.adapter(Types.newParameterizedType(type, *typeArgs))
    }

    /**
     * A JSON literal null yields null rather than throwing.
     */
    override fun fromJson(json: String): T? = adapter.fromJson(json)

    @Throws(IOException::class)
    override fun fromJson(source: BufferedSource): T? = adapter.fromJson(source)

    override fun toJson(obj: T?): String {
      return adapter.toJson(obj)
    }
  }
}
