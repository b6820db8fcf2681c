/*
 * Validates an API base URL and builds an AuthApi over a Retrofit client with Gson conversion,
 * redirects turned off and fixed timeouts.
 */
package com.evdania.foodclient.auth

import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object AuthApiFactory {
    /**
     * Local HTTP is allowed only when [allowLocalHttp] is explicitly true and the host is
     * a loopback or emulator address; everything else must use HTTPS.
     */
    fun create(
        baseUrl: String,
        allowLocalHttp: Boolean = false,
        client: OkHttpClient? = null,
    ): AuthApi {
        val parsed = baseUrl.toHttpUrl()
        // No credentials, query or fragment are allowed, and the path must end in '/' so that
        // relative endpoint paths resolve beneath it.
        require(
            parsed.username.isEmpty() && parsed.password.isEmpty() &&
                parsed.query == null && parsed.fragment == null &&
                parsed.encodedPath.endsWith('/')
        ) { "Invalid API base URL" }
        require(
            parsed.isHttps ||
                (allowLocalHttp && parsed.host in setOf("127.0.0.1", "localhost", "10.0.2.2"))
        ) { "HTTPS is required" }
        // A given client keeps its own settings through newBuilder, but redirects and timeouts are
        // always overridden.
        val builder = client?.newBuilder() ?: OkHttpClient.Builder()
        // With redirects off, a 3xx reply reaches payload() as an unsuccessful response.
        val secureClient = builder.followRedirects(false).followSslRedirects(false)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .build()
        return Retrofit.Builder()
            .baseUrl(parsed)
            .client(secureClient)
            .addConverterFactory(GsonConverterFactory.create(Gson()))
            .build()
            .create(AuthApi::class.java)
    }
}
