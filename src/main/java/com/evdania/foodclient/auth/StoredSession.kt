/*
 * Persisted refresh-side session state. withPending returns a copy differing only in the pending
 * rotation id, and toString hides the refresh token.
 */
package com.evdania.foodclient.auth

import java.time.Instant

class StoredSession(val sessionId: String, val generation: Int, val refreshToken: String, val refreshExpiresAt: Instant, val account: Account, val pendingRotationId: String? = null) { fun withPending(id: String) = StoredSession(sessionId, generation, refreshToken, refreshExpiresAt, account, id)
    override fun toString(): String = "StoredSession(sessionId=$sessionId, generation=$generation, credentials=[redacted])" }
