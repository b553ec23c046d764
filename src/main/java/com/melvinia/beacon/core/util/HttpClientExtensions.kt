/*
 * Two builder extensions shape an OkHttp client. One adds a body-level logging interceptor only
 * when enabled. The other sets connect, read and write timeouts to 240 or 30 seconds. Both return
 * the same builder, so they chain.
 */
package com.melvinia.beacon.core.util

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import java.util.concurrent.TimeUnit

internal fun OkHttpClient.Builder.addLoggingInterceptors(enabled: Boolean): OkHttpClient.Builder {
  if (!enabled) {
    return this
  }

  return this.addInterceptor(
    HttpLoggingInterceptor().apply {
      level = HttpLoggingInterceptor.Level.BODY
    }
  )
}

internal fun OkHttpClient.Builder.defaultTimeouts(extended: Boolean): OkHttpClient.Builder {
  val connectTimeout = if (extended) 240L else 30L
  val readWriteTimeout = if (extended) 240L else 30L

  connectTimeout(connectTimeout, TimeUnit.SECONDS)
  readTimeout(readWriteTimeout, TimeUnit.SECONDS)
  writeTimeout(readWriteTimeout, TimeUnit.SECONDS)
  return this
}
