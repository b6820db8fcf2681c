/*
 * Gson shape of a token response with every field nullable. pair validates it against the current
 * time and builds a TokenPair, mapping failed checks to InvalidResponse.
 */
package com.evdania.foodclient.auth

import com.google.gson.annotations.SerializedName
import java.time.DateTimeException
import java.time.Instant
import java.util.UUID

class TokenPairDto(@SerializedName("session_id") val sessionId: String? = null, val generation: Int? = null, @SerializedName("access_token") val accessToken: String? = null, @SerializedName("token_type") val tokenType: String? = null, @SerializedName("access_expires_at") val accessExpiresAt: String? = null, @SerializedName("refresh_token") val refreshToken: String? = null, @SerializedName("refresh_expires_at") val refreshExpiresAt: String? = null, val user: AccountDto? = null) {
    /**
     * Requires a canonical UUID session id, a positive generation, a non-blank access token of at
     * most 512 characters, a 96-character refresh token and token type Bearer.
     */
    @Throws(InvalidResponse::class) fun pair(now: Instant): TokenPair = try {
        val sid = sessionId ?: throw InvalidResponse()
        require(UUID.fromString(sid).toString() == sid)
        val gen = generation?.takeIf { it > 0 } ?: throw InvalidResponse()
        val access = accessToken?.takeIf { it.isNotBlank() && it.length <= 512 } ?: throw InvalidResponse()
        val refresh = refreshToken?.takeIf { it.length == 96 } ?: throw InvalidResponse()
        require(tokenType == "Bearer")
        // A missing expiry makes Instant.parse throw NullPointerException, which the catch below
        // maps to InvalidResponse.
        val accessExpiry = Instant.parse(accessExpiresAt)
        val refreshExpiry = Instant.parse(refreshExpiresAt)
        // An expiry exactly equal to now fails, because isAfter is strict.
        require(accessExpiry.isAfter(now) && refreshExpiry.isAfter(now))
        val account = user?.account() ?: throw InvalidResponse()
        // The resulting StoredSession starts with no pending rotation id.
        TokenPair(StoredSession(sid, gen, refresh, refreshExpiry, account), access, accessExpiry)
    } catch (_: IllegalArgumentException) { throw InvalidResponse() } catch (_: DateTimeException) { throw InvalidResponse() } catch (_: NullPointerException) { throw InvalidResponse() }
    override fun toString(): String = "TokenPairDto(credentials=[redacted])"
}
