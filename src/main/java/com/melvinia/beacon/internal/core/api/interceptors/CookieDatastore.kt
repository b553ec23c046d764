package com.melvinia.beacon.internal.core.api.interceptors

import okhttp3.Interceptor
import okhttp3.Response
import java.util.concurrent.ConcurrentHashMap

internal interface CookieDatastore {
    fun hasCookies(): Boolean
    fun cookieHeader(): String
}

/**
 * Keeps the cookies the server sets (name=value, attributes dropped) for the life of the process.
 */
internal class InMemoryCookieDatastore : CookieDatastore {
    private val cookies = ConcurrentHashMap<String, String>()

    override fun hasCookies() = cookies.isNotEmpty()

    override fun cookieHeader() = cookies.entries.joinToString("; ") { "${it.key}=${it.value}" }

    /** Reads the Set-Cookie headers of each response into the store. */
    val collector = Interceptor { chain ->
        chain.proceed(chain.request()).also { response: Response ->
            response.headers("Set-Cookie").forEach { header ->
                val pair = header.substringBefore(';')
                val name = pair.substringBefore('=').trim()
                if (name.isNotEmpty()) cookies[name] = pair.substringAfter('=', "").trim()
            }
        }
    }
}
