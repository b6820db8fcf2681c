/*
 * Converts a DeviceRecord to and from a versioned JSON string. Encode writes schema 1 with the
 * installation id and either a nested session object or JSON null, and decode reads that same
 * shape back. Decode signals every rejection by throwing rather than returning null. Rejections
 * include oversized input, a wrong schema, non-canonical UUIDs, missing required fields and
 * out-of-range values.
 */
package com.evdania.foodclient.auth

import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.Instant
import java.util.UUID

object SessionCodec {
    fun encode(record: DeviceRecord): String = JsonObject().apply {
        addProperty("schema", 1)
        addProperty("installation_id", record.installationId)
        add("session", record.session?.let { s -> JsonObject().apply {
            addProperty("session_id", s.sessionId)
            addProperty("generation", s.generation)
            addProperty("refresh_token", s.refreshToken)
            // Instant.toString gives the ISO-8601 form that Instant.parse in decode reads back.
            addProperty("refresh_expires_at", s.refreshExpiresAt.toString())
            // A null pending id, like a null username, is written as JSON null, which decode
            // accepts for both.
            addProperty("pending_rotation_id", s.pendingRotationId)
            add("account", JsonObject().apply {
                addProperty("id", s.account.id)
                addProperty("email", s.account.email)
                addProperty("username", s.account.username)
                addProperty("verified", s.account.verified)
            })
        } } ?: JsonNull.INSTANCE)
    }.toString()

    fun decode(json: String): DeviceRecord {
        // 64 * 1024 = 65,536 characters; longer input is rejected before parsing.
        require(json.length <= 64 * 1024)
        val root = JsonParser.parseString(json).asJsonObject
        // Any schema other than 1 fails here, and a missing schema field throws when asInt is
        // read.
        require(root["schema"].asInt == 1)
        val installation = root["installation_id"].asString.uuid()
        // An absent or JSON-null session yields a record holding only the installation id.
        val s = root["session"]?.takeUnless { it.isJsonNull } ?: return DeviceRecord(installation)
        val sessionObject = s.asJsonObject
        val accountObject = sessionObject["account"].asJsonObject
        val id = accountObject["id"].asLong.also { require(it > 0) }
        val email = accountObject["email"].asString.also { require(it.isNotBlank()) }
        val username = accountObject["username"]?.takeUnless { it.isJsonNull }?.asString
        // Optional, but if present it must be a canonical UUID like the session and installation
        // ids.
        val pending = sessionObject["pending_rotation_id"]?.takeUnless { it.isJsonNull }?.asString?.uuid()
        // Arguments follow StoredSession's constructor order; the 96-character token and positive
        // generation mirror the checks in TokenPairDto.pair.
        return DeviceRecord(installation, StoredSession(
            sessionObject["session_id"].asString.uuid(),
            sessionObject["generation"].asInt.also { require(it > 0) },
            sessionObject["refresh_token"].asString.also { require(it.length == 96) },
            Instant.parse(sessionObject["refresh_expires_at"].asString),
            Account(id, email, username, accountObject["verified"].asBoolean),
            pending))
    }

    // Accepts only the canonical textual form of a UUID.
    private fun String.uuid() = also { require(UUID.fromString(it).toString() == it) }
}
