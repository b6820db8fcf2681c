/*
 * Declares the Retrofit endpoints for authentication, the account, locality watches and the food
 * catalog, each returning a Response around an Envelope. Callers unwrap results with payload(). It
 * turns an HTTP error status into ApiFailure, carrying the envelope's error code and Retry-After
 * seconds. It turns a 2xx reply without success or data into InvalidResponse. readVersion and
 * checkedLogout are built on that same unwrapping.
 */
package com.evdania.foodclient.auth

import com.google.gson.Gson
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface AuthApi {
    @GET("version") suspend fun version(): Response<Envelope<VersionDto>>
    @POST("mobile/auth/login")
    suspend fun login(
        @Header("Idempotency-Key") key: String,
        @Body body: LoginBody,
    ): Response<Envelope<TokenPairDto>>
    @POST("mobile/auth/refresh")
    suspend fun refresh(@Body body: RefreshBody): Response<Envelope<TokenPairDto>>
    @GET("user") suspend fun account(
        @Header("Authorization") bearer: String,
    ): Response<Envelope<AccountDto>>
    @POST("mobile/auth/logout")
    suspend fun logout(@Header("Authorization") bearer: String): Response<Envelope<Unit>>
    @POST("mobile/auth/logout-all")
    suspend fun logoutAll(@Header("Authorization") bearer: String): Response<Envelope<Unit>>
    /**
     * The kind filter is fixed in the path, and Retrofit leaves q out of the URL when name is
     * null.
     */
    @GET("food/geography?kind=locality")
    suspend fun localities(@Query("q") name: String?): Response<Envelope<AreaSearch>>
    @GET("food/geography/{area}")
    suspend fun locality(@Path("area") area: String): Response<Envelope<CatalogArea>>
    /**
     * Retrofit drops each null query argument, so passing null for section, query and after
     * requests only the area.
     */
    @GET("food/catalog/{area}")
    suspend fun catalog(
        @Path("area") area: String,
        @Query("section") section: String?,
        @Query("q") query: String?,
        @Query("after") after: Long?,
    ): Response<Envelope<CatalogPage>>
    @GET("food/catalog/{area}/offers/{id}")
    suspend fun catalogOffer(
        @Path("area") area: String,
        @Path("id") id: Long,
    ): Response<Envelope<CatalogOffer>>
    @GET("food/public/merchants/{id}")
    suspend fun merchant(
        @Path("id") id: Long,
        @Query("after") after: Long?,
    ): Response<Envelope<CatalogMerchant>>
    @GET("food/locality-watches")
    suspend fun localityWatches(
        @Header("Authorization") bearer: String,
    ): Response<Envelope<List<LocalityWatch>>>
    @PUT("food/locality-watches/{area}")
    suspend fun followLocality(
        @Header("Authorization") bearer: String,
        @Path("area") area: String,
        @Body consent: FollowConsent,
    ): Response<Envelope<FollowResult>>
    @DELETE("food/locality-watches/{area}")
    suspend fun unfollowLocality(
        @Header("Authorization") bearer: String,
        @Path("area") area: String,
    ): Response<Envelope<FollowResult>>
}

/**
 * Throws InvalidResponse when the envelope succeeded but had no version string.
 */
suspend fun AuthApi.readVersion(): String = version().payload().version ?: throw InvalidResponse()

/** [payload] called as a plain function, as CatalogRepository does; its own JVM name keeps it apart from the extension. */
@JvmName("payloadOf")
fun <T> payload(response: Response<Envelope<T>>): T = response.payload()

fun <T> Response<Envelope<T>>.payload(): T {
    val body = body()
    if (!isSuccessful) {
        // The error body is parsed as an Envelope only to read its code. An empty, non-JSON or
        // unreadable body gives a null code instead of hiding the HTTP failure.
        val code = try {
            errorBody()?.use { Gson().fromJson(it.string(), Envelope::class.java)?.code }
        } catch (_: Exception) { null }
        // Retry-After is kept only as whole seconds: a date value gives null, and "-5" becomes 0.
        throw ApiFailure(code(), code, headers()["Retry-After"]?.toIntOrNull()?.coerceAtLeast(0))
    }
    // A 2xx reply still fails unless the envelope exists, is marked success and has non-null data.
    return if (body == null || !body.success || body.data == null) throw InvalidResponse()
    else body.data
}

@Throws(InvalidResponse::class)
fun Response<Envelope<Unit>>.checkedLogout() {
    // Error statuses go through payload() so they throw ApiFailure. A 2xx reply only needs success
    // true, because Unit data is never checked.
    if (!isSuccessful) payload() else if (body()?.success != true) throw InvalidResponse()
}
