/*
 * Adds the stored cookies to every outgoing OkHttp request as a Cookie header, but only while the
 * datastore reports it has cookies; otherwise the request passes through unchanged.
 */
package com.melvinia.beacon.internal.core.api.interceptors

import okhttp3.Interceptor
import okhttp3.Response

internal class CookieInterceptor(private val cookieDatastore: CookieDatastore) : Interceptor {
    private val cookieHeaderName = "Cookie"

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()

        // header() replaces any Cookie header the request already carries, so the datastore value
        // wins over one set by the caller.
        return if (cookieDatastore.hasCookies()) {
            val authorisedRequest = originalRequest
                    .newBuilder()
                    .header(cookieHeaderName, cookieDatastore.cookieHeader())
                    .build()
            chain.proceed(authorisedRequest)
        } else {
            chain.proceed(originalRequest)
        }
    }
}
