package com.velrevo.snipper

import android.content.Context
import android.content.SharedPreferences
import app.listeners.LoginRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient

/**
 * The upload manager: the app's preferences (the sign-in token and the crop screen's last choices)
 * and its HTTP client, and the sign-in.
 */
class UploadManager(context: Context) {
    @JvmField
    val prefs: SharedPreferences = context.applicationContext.getSharedPreferences("snipper", Context.MODE_PRIVATE)

    @JvmField
    val client: OkHttpClient = buildClient()

    /** Signs in off the main thread; the result is the signed-in e-mail. */
    @JvmName("login") // a Result return would otherwise mangle the name that Java calls
    suspend fun login(email: String, password: String): Result<String> {
        @Suppress("UNCHECKED_CAST")
        val request = LoginRequest(this, email, password, null) as suspend CoroutineScope.() -> Any
        return when (val value = withContext(Dispatchers.IO, request)) {
            is Exception -> Result.failure(value)
            else -> Result.success(value as String)
        }
    }

    private fun buildClient(): OkHttpClient {
        val builder = OkHttpClient.Builder()
        // The setting snipper.api.base (for example http://localhost:8080) sends every request to
        // that server instead, keeping its path: runs and tests use a server on this machine.
        val base = System.getProperty("snipper.api.base")
        if (!base.isNullOrEmpty()) {
            val target = base.toHttpUrl()
            builder.addInterceptor { chain ->
                val url = chain.request().url.newBuilder()
                    .scheme(target.scheme).host(target.host).port(target.port).build()
                chain.proceed(chain.request().newBuilder().url(url).build())
            }
        }
        return builder.build()
    }
}
