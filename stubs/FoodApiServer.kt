// Stand-in for the food REST API that AuthApi calls, which cannot be had here: a small working
// server on loopback, its state in memory, seeded from stubs/food-api-seed.json. It checks
// passwords, issues bearer and refresh tokens with expiries, rotates refresh tokens, limits failed
// logins, filters and pages the catalog, and keeps locality watches per account. Every answer is
// the envelope {success, data, code}.
package com.evdania.foodclient.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.UUID

class FoodApiServer(port: Int, seedFile: File = File("stubs/food-api-seed.json")) : Closeable {
    private val seed = seedFile.reader().use { JsonParser.parseReader(it).asJsonObject }
    private val localities = seed.objects("localities").associateBy { it["unit_id"].asString }
    private val merchants = seed.objects("merchants").associateBy { it["id"].asLong }
    private val offers = merchants.values.flatMap { merchant ->
        merchant.objects("offers").map { offer ->
            Offer(merchant["id"].asLong, merchant["locality_id"].asString, offer.deepCopy().apply { addProperty("location_name", merchant["name"].asString) })
        }
    }
    private val accounts = seed.objects("accounts")
    private val watches = accounts.associate { account ->
        account["id"].asLong to account.objects("watches").associateTo(LinkedHashMap()) {
            it["locality_id"].asString to it["notified_at"].takeUnless(JsonElement::isJsonNull)?.asString
        }
    }
    private val sessions = mutableListOf<Session>()
    /** Each login attempt's outcome by its Idempotency-Key: the session issued, or the refusal. */
    private val logins = HashMap<String, Any>()
    private val failedLogins = HashMap<String, MutableList<Instant>>()
    private val random = SecureRandom()
    private val address = InetSocketAddress(InetAddress.getLoopbackAddress(), port)
    private lateinit var server: HttpServer

    init {
        open()
    }

    /** Serves again after [close], with the state kept: the end of an outage. */
    fun open() {
        server = HttpServer.create(address, 0)
        // No executor: one thread answers every request, so the state needs no locks.
        server.createContext("/api/v1/") { exchange -> answer(exchange) }
        server.start()
    }

    override fun close() = server.stop(0)

    private class Offer(val merchant: Long, val locality: String, val json: JsonObject)

    private class Session(val id: String, val account: JsonObject, val installation: String) {
        var generation = 0
        var revoked = false
        var access = ""
        var accessExpires: Instant = Instant.EPOCH
        var refresh = ""
        var refreshExpires: Instant = Instant.EPOCH
        /** Each refresh token already used, with the rotation id that used it and the answer. */
        val rotated = HashMap<String, Pair<String, JsonObject>>()
    }

    private class Failure(val status: Int, val code: String, val retryAfter: Long? = null) : Exception(code)

    private fun answer(exchange: HttpExchange) {
        val (status, body) = try {
            200 to JsonObject().apply {
                addProperty("success", true)
                add("data", route(exchange))
            }
        } catch (failure: Failure) {
            failure.retryAfter?.let { exchange.responseHeaders.add("Retry-After", "$it") }
            failure.status to JsonObject().apply {
                addProperty("success", false)
                addProperty("code", failure.code)
            }
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): JsonElement? {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path.removePrefix("/api/v1/")
        val parts = path.split('/')
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        return when {
            method == "GET" && path == "version" -> JsonObject().apply { add("version", seed["version"]) }
            method == "POST" && path == "mobile/auth/login" -> login(exchange)
            method == "POST" && path == "mobile/auth/refresh" -> refresh(body(exchange))
            method == "POST" && path == "mobile/auth/logout" -> null.also { signedIn(exchange).revoked = true }
            method == "POST" && path == "mobile/auth/logout-all" -> null.also {
                val account = signedIn(exchange).account
                sessions.filter { it.account === account }.forEach { it.revoked = true }
            }
            method == "GET" && path == "user" -> user(signedIn(exchange).account)
            method == "GET" && path == "food/geography" -> areas(query)
            method == "GET" && parts.size == 3 && path.startsWith("food/geography/") -> locality(parts[2])
            method == "GET" && parts.size == 3 && path.startsWith("food/catalog/") -> catalog(parts[2], query)
            method == "GET" && parts.size == 5 && path.startsWith("food/catalog/") && parts[3] == "offers" ->
                locality(parts[2]).let { offers.find { it.locality == parts[2] && "${it.json["id"]}" == parts[4] }?.json }
                    ?: throw Failure(404, "not_found")
            method == "GET" && parts.size == 4 && path.startsWith("food/public/merchants/") -> merchant(parts[3], query["after"])
            method == "GET" && path == "food/locality-watches" -> JsonArray().apply {
                watchesOf(verified(exchange)).forEach { (area, notified) ->
                    add(JsonObject().apply { addProperty("locality_id", area); addProperty("notified_at", notified) })
                }
            }
            parts.size == 3 && path.startsWith("food/locality-watches/") && method in setOf("PUT", "DELETE") -> {
                val account = verified(exchange)
                val area = parts[2].also(::locality)
                val following = method == "PUT"
                if (following) {
                    if (body(exchange)["consent"]?.asBoolean != true) throw Failure(422, "validation.consent_required")
                    watchesOf(account).putIfAbsent(area, null)
                } else {
                    watchesOf(account).remove(area)
                }
                JsonObject().apply { addProperty("following", following) }
            }
            else -> throw Failure(404, "not_found")
        }
    }

    private fun login(exchange: HttpExchange): JsonObject {
        val key = exchange.requestHeaders.getFirst("Idempotency-Key")?.takeIf(String::isNotBlank)
            ?: throw Failure(422, "validation.idempotency_key")
        // A repeated attempt under the same key gets the first outcome, not a second session or
        // a second failure.
        logins[key]?.let { return it as? JsonObject ?: throw it as Failure }
        val body = body(exchange)
        val (email, password, installation) = listOf("email", "password", "installation_id", "device_name").map { body.text(it) }
        val now = Instant.now()
        val failures = failedLogins.getOrPut(email.lowercase()) { mutableListOf() }
        failures.removeIf { !it.plus(LOGIN_WINDOW).isAfter(now) }
        if (failures.size >= LOGIN_ATTEMPTS) {
            val wait = Duration.between(now, failures.first().plus(LOGIN_WINDOW)).seconds + 1
            throw Failure(429, "auth.rate_limited", wait)
        }
        val account = accounts.find { it["email"].asString.equals(email, ignoreCase = true) }
        if (account == null || !MessageDigest.isEqual(account["password"].asString.toByteArray(), password.toByteArray())) {
            failures += now
            throw Failure(401, "auth.invalid_credentials").also { logins[key] = it }
        }
        failures.clear()
        val session = Session(UUID.randomUUID().toString(), account, installation)
        sessions += session
        return issue(session).also { logins[key] = it }
    }

    private fun refresh(body: JsonObject): JsonObject {
        val (token, installation, rotation) = listOf("refresh_token", "installation_id", "rotation_id").map { body.text(it) }
        val session = sessions.find { (it.refresh == token || token in it.rotated) && it.installation == installation && !it.revoked }
            ?: throw Failure(401, "auth.unauthenticated")
        session.rotated[token]?.let { (usedBy, answer) ->
            // The same rotation asked again (its answer was lost) gets that answer; any other reuse
            // of a spent token ends the session.
            if (usedBy == rotation) return answer
            session.revoked = true
            throw Failure(409, "auth.refresh_rotated")
        }
        if (!session.refreshExpires.isAfter(Instant.now())) throw Failure(401, "auth.refresh_expired")
        return issue(session).also { session.rotated[token] = rotation to it }
    }

    private fun issue(session: Session): JsonObject {
        val now = Instant.now()
        session.generation += 1
        session.access = secret(32)
        session.accessExpires = now.plus(ACCESS_LIFETIME)
        session.refresh = secret(48)
        session.refreshExpires = now.plus(REFRESH_LIFETIME)
        return JsonObject().apply {
            addProperty("session_id", session.id)
            addProperty("generation", session.generation)
            addProperty("access_token", session.access)
            addProperty("token_type", "Bearer")
            addProperty("access_expires_at", session.accessExpires.toString())
            addProperty("refresh_token", session.refresh)
            addProperty("refresh_expires_at", session.refreshExpires.toString())
            add("user", user(session.account))
        }
    }

    /** Hex of [bytes] random bytes: a refresh token of 48 bytes is 96 characters. */
    private fun secret(bytes: Int): String = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun signedIn(exchange: HttpExchange): Session {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val session = sessions.find { it.access == token && !it.revoked } ?: throw Failure(401, "auth.unauthenticated")
        if (!session.accessExpires.isAfter(Instant.now())) throw Failure(401, "auth.token_expired")
        return session
    }

    private fun verified(exchange: HttpExchange): JsonObject =
        signedIn(exchange).account.takeUnless { it["email_verified_at"].isJsonNull } ?: throw Failure(403, "auth.forbidden")

    private fun watchesOf(account: JsonObject) = watches.getValue(account["id"].asLong)

    private fun user(account: JsonObject) = JsonObject().apply {
        listOf("id", "email", "username", "email_verified_at").forEach { add(it, account[it]) }
    }

    private fun areas(query: Map<String, String>): JsonObject {
        val name = query["q"]?.trim().orEmpty()
        if (query["kind"] != "locality" || name.length < 2) throw Failure(422, "validation.query")
        return JsonObject().apply {
            add("data", JsonArray().apply { localities.values.filter { it["name"].asString.contains(name, true) }.forEach(::add) })
        }
    }

    private fun locality(id: String): JsonObject = localities[id] ?: throw Failure(404, "not_found")

    private fun catalog(area: String, query: Map<String, String>): JsonObject {
        locality(area)
        val all = offers.filter { it.locality == area }.map { it.json }
        val online = when (query["section"]) {
            null -> null
            "online" -> true
            "offline" -> false
            else -> throw Failure(422, "validation.section")
        }
        val text = query["q"]?.trim().orEmpty()
        val matching = all.filter { (online == null || it["online"].asBoolean == online) && it["title"].asString.contains(text, true) }
        return page(matching, query["after"]).apply { addProperty("market_has_offers", all.isNotEmpty()) }
    }

    private fun merchant(id: String, after: String?): JsonObject {
        val merchant = id.toLongOrNull()?.let(merchants::get) ?: throw Failure(404, "not_found")
        return page(offers.filter { it.merchant == merchant["id"].asLong }.map { it.json }, after).apply {
            listOf("id", "name", "address", "online").forEach { add(it, merchant[it]) }
            add("locality", locality(merchant["locality_id"].asString))
        }
    }

    /** Newest (highest id) first, [PAGE_SIZE] a page; after=N continues below id N. */
    private fun page(items: List<JsonObject>, after: String?): JsonObject {
        val cursor = after?.let { it.toLongOrNull() ?: throw Failure(422, "validation.after") }
        val rest = items.sortedByDescending { it["id"].asLong }.filter { cursor == null || it["id"].asLong < cursor }
        val shown = rest.take(PAGE_SIZE)
        return JsonObject().apply {
            add("items", JsonArray().apply { shown.forEach(::add) })
            addProperty("next_after", shown.lastOrNull()?.get("id")?.asLong?.takeIf { rest.size > PAGE_SIZE })
        }
    }

    private fun body(exchange: HttpExchange): JsonObject =
        try {
            exchange.requestBody.reader().use { JsonParser.parseReader(it).asJsonObject }
        } catch (_: Exception) {
            throw Failure(422, "validation.body")
        }

    private companion object {
        const val PAGE_SIZE = 3
        const val LOGIN_ATTEMPTS = 5
        val LOGIN_WINDOW: Duration = Duration.ofMinutes(1)
        val ACCESS_LIFETIME: Duration = Duration.ofMinutes(15)
        val REFRESH_LIFETIME: Duration = Duration.ofDays(30)

        fun JsonObject.objects(name: String): List<JsonObject> = this[name].asJsonArray.map { it.asJsonObject }

        /** A required, non-blank string field; 422 otherwise. */
        fun JsonObject.text(name: String): String =
            this[name]?.takeIf { it.isJsonPrimitive }?.asString?.takeIf(String::isNotBlank) ?: throw Failure(422, "validation.$name")
    }
}
