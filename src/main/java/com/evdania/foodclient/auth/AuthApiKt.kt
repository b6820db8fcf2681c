@file:JvmName("AuthApiKt")

package com.evdania.foodclient.auth

import com.google.gson.Gson
import retrofit2.Response

suspend fun AuthApi.readVersion(): String = version().payload().version ?: throw InvalidResponse()

/** The extension [payload] in the call form that CatalogRepository uses (both are one JVM signature). */
@JvmName("payloadOf")
fun <T> payload(response: Response<Envelope<T>>): T = response.payload()

fun <T> Response<Envelope<T>>.payload(): T {
    val body = body()
    if (!isSuccessful) {
        val code = try {
            // Error code is best-effort: an unparseable body yields null rather than hiding the
            // HTTP status.
            errorBody()?.use { Gson().fromJson(it.string(), Envelope::class.java)?.code }
        } catch (_: Exception) { null }
        // A negative Retry-After becomes 0; a date-form value becomes null.
        throw ApiFailure(code(), code, headers()["Retry-After"]?.toIntOrNull()?.coerceAtLeast(0))
    }
    return if (body == null || !body.success || body.data == null) throw InvalidResponse()
    else body.data
}

@Throws(InvalidResponse::class)
fun Response<Envelope<Unit>>.checkedLogout() {
    // A failure goes through payload() to raise ApiFailure; a 2xx without success is invalid.
    if (!isSuccessful) payload() else if (body()?.success != true) throw InvalidResponse()
}
