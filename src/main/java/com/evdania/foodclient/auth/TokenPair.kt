/*
 * A stored session plus its short-lived access token and expiry; toString omits both tokens.
 */
package com.evdania.foodclient.auth

import java.time.Instant

class TokenPair(val stored: StoredSession, val accessToken: String, val accessExpiresAt: Instant, ) {
    override fun toString(): String = "TokenPair(sessionId=${stored.sessionId}, generation=${stored.generation}, credentials=[redacted])"
}
