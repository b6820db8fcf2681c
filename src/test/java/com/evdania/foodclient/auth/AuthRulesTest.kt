/*
 * Tests SessionManager, the token-pair and session-record checks, and the API envelope against a
 * ScriptedServer that answers each request with a chosen Reply. The clock is a fixed Clock whose
 * instant a test moves by assigning now. MemoryStore keeps the credential record in a public
 * field, so a test can read what the manager wrote. Each case builds its own manager and store,
 * calls login or restore under runBlocking, and then compares the whole AuthState and the stored
 * record.
 */
package com.evdania.foodclient.auth

import com.evdania.foodclient.ScriptedServer
import com.evdania.foodclient.ScriptedServer.Reply
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric, like the app: on the plain JVM the coroutines' Android exception handler would
// initialise android.os.Build outside a sandbox and break the Robolectric tests after it.
@RunWith(RobolectricTestRunner::class)
class AuthRulesTest {
    /**
     * The clock reads this on every instant() call, so assigning it moves time for any manager
     * built with the clock.
     */
    private var now: Instant = Instant.parse("2026-12-01T10:00:00Z")
    private val clock = object : Clock() {
        override fun getZone() = ZoneOffset.UTC
        // withZone returns this same clock, so every zone sees UTC and the same now.
        override fun withZone(zone: java.time.ZoneId) = this
        override fun instant() = now
    }
    private val account = Account(1, "ana@example.com", "ana", true)
    private val session = UUID.randomUUID().toString()
    /**
     * 96 characters long: the token-pair and codec tests reject 95, so this is the length the
     * checks accept.
     */
    private val refresh = "r".repeat(96)

    /**
     * reset stores a fresh DeviceRecord and returns it.
     */
    private class MemoryStore(var record: DeviceRecord = DeviceRecord()) : CredentialStore {
        override fun read() = record
        override fun write(record: DeviceRecord) { this.record = record }
        override fun reset() = DeviceRecord().also { record = it }
    }

    /**
     * A stored session at the given generation, with a refresh that expires one day after now,
     * standing for a device already signed in as account.
     */
    private fun signedIn(generation: Int) =
        MemoryStore(DeviceRecord(session = StoredSession(session, generation, refresh, now.plus(Duration.ofDays(1)), account)))

    /**
     * A successful token-pair reply for the same session and refresh token at the given
     * generation. Access expires 900 seconds after now and refresh 30 days after now.
     */
    private fun pair(generation: Int) = Reply(200, """{"success":true,"data":{"session_id":"$session","generation":$generation,
        "access_token":"access","token_type":"Bearer","access_expires_at":"${now.plusSeconds(900)}","refresh_token":"$refresh",
        "refresh_expires_at":"${now.plus(Duration.ofDays(30))}","user":{"id":1,"email":"ana@example.com","username":"ana",
        "email_verified_at":"2026-01-05T09:00:00Z"}}}""")

    /**
     * The defaults form a valid pair at generation 2, with access expiring one second after now
     * and refresh sixty seconds after now. Each failing case changes one field.
     */
    private fun dto(
        sessionId: String = session, generation: Int = 2, type: String = "Bearer", refreshToken: String = refresh,
        accessExpires: Instant = now.plusSeconds(1), user: AccountDto = AccountDto(1, "ana@example.com", null, null),
    ) = TokenPairDto(sessionId, generation, "access", type, accessExpires.toString(), refreshToken, now.plusSeconds(60).toString(), user)

    @Test
    fun failuresMapToPhasesAndNotices() {
        // Each reply maps to the full state expected. 401 and 422 sign out, and 403 blocks. 429,
        // 503 and a 200 envelope with success false leave the phase Offline with their own notice.
        // A Retry-After of 30 becomes retryAfterSeconds 30.
        val cases = listOf(
            Reply(401, """{"code":"auth.invalid_credentials"}""") to AuthState(Phase.SignedOut, notice = Notice.InvalidCredentials),
            Reply(403, """{"code":"auth.account_suspended"}""") to AuthState(Phase.Blocked, notice = Notice.AccountSuspended),
            Reply(422, "{}") to AuthState(Phase.SignedOut, notice = Notice.InvalidInput),
            Reply(429, "{}", mapOf("Retry-After" to "30")) to AuthState(Phase.Offline, notice = Notice.RateLimited, retryAfterSeconds = 30),
            Reply(503, "unavailable") to AuthState(Phase.Offline, notice = Notice.ServerUnavailable),
            Reply(200, """{"success":false}""") to AuthState(Phase.Offline, notice = Notice.UnexpectedResponse),
        )
        for ((reply, expected) in cases) {
            // A fresh server, store and manager for each case, so no idempotency key or state
            // carries over between cases.
            ScriptedServer { reply }.use { server ->
                val sessions = SessionManager(server.api, MemoryStore(), "test", clock)
                runBlocking { sessions.login("ana@example.com", "pw") }
                // The reply body is the assertion message, naming the case that failed.
                assertEquals(reply.body, expected, sessions.state.value)
            }
        }
        // The server is closed before any request, so login gets no answer and must end Offline
        // with NetworkUnavailable.
        val down = ScriptedServer { error("no answer") }.also { it.close() }
        val sessions = SessionManager(down.api, MemoryStore(), "test", clock)
        runBlocking { sessions.login("ana@example.com", "pw") }
        assertEquals(AuthState(Phase.Offline, notice = Notice.NetworkUnavailable), sessions.state.value)
    }

    @Test
    fun aRotatedRefreshErasesTheSessionWhileOtherConflictsKeepIt() {
        // Only the auth.refresh_rotated code erases the stored session and signs out. The plain
        // auth.conflict keeps the session and reports Offline, with the account still known.
        val rotated = signedIn(3)
        ScriptedServer { Reply(409, """{"code":"auth.refresh_rotated"}""") }.use { server ->
            val sessions = SessionManager(server.api, rotated, "test", clock)
            runBlocking { sessions.restore() }
            assertEquals(AuthState(Phase.SignedOut, notice = Notice.SessionExpired), sessions.state.value)
        }
        assertNull(rotated.record.session)

        val conflict = signedIn(3)
        ScriptedServer { Reply(409, """{"code":"auth.conflict"}""") }.use { server ->
            val sessions = SessionManager(server.api, conflict, "test", clock)
            runBlocking { sessions.restore() }
            assertEquals(AuthState(Phase.Offline, account, Notice.ServerUnavailable), sessions.state.value)
        }
        assertNotNull(conflict.record.session)
    }

    @Test
    fun aRefreshMustContinueAtTheNextGenerationAndARetryKeepsItsRotationId() {
        val store = signedIn(3)
        // The server answers generation 5 first. After a stored 3 the next must be 4, so that
        // reply must be refused as UnexpectedResponse. The second restore then gets 4 and
        // succeeds.
        val replies = ArrayDeque(listOf(pair(5), pair(4)))
        val rotations = mutableListOf<String>()
        ScriptedServer { exchange ->
            rotations += Regex("\"rotation_id\":\"([^\"]+)\"").find(exchange.requestBody.reader().readText())!!.groupValues[1]
            replies.removeFirst()
        }.use { server ->
            val sessions = SessionManager(server.api, store, "test", clock)
            runBlocking { sessions.restore() }
            assertEquals(AuthState(Phase.Offline, account, Notice.UnexpectedResponse), sessions.state.value)
            // The refused refresh leaves its rotation id pending in the store, ready for the
            // retry.
            assertEquals(rotations.single(), store.record.session?.pendingRotationId)
            runBlocking { sessions.restore() }
            assertEquals(AuthState(Phase.SignedIn, account), sessions.state.value)
        }
        // Both requests carried one rotation id. After success the generation is 4 and no rotation
        // is pending.
        assertEquals(rotations[0], rotations[1])
        assertEquals(4, store.record.session?.generation)
        assertNull(store.record.session?.pendingRotationId)
    }

    @Test
    fun aLoginRetryReusesItsIdempotencyKeyForUnder55Seconds() {
        val keys = mutableListOf<String>()
        // Every login gets 503, so each attempt fails, and each attempt's Idempotency-Key is
        // logged.
        ScriptedServer { exchange -> keys += exchange.requestHeaders.getFirst("Idempotency-Key"); Reply(503, "") }.use { server ->
            val sessions = SessionManager(server.api, MemoryStore(), "test", clock)
            runBlocking {
                sessions.login("ana@example.com", "pw")
                now = now.plusSeconds(54)
                // The second try comes 54 s later, with the email padded and in other case; the
                // test expects it to count as the same attempt.
                sessions.login(" ANA@example.com ", "pw")
                now = now.plusSeconds(1)
                sessions.login("ana@example.com", "pw")
                sessions.login("ana@example.com", "pw2")
            }
        }
        // The first two share a key; after 55 s, and for other credentials, there is a new one.
        assertEquals(keys[0], keys[1])
        assertEquals(3, keys.distinct().size)
    }

    @Test
    fun tokenPairsAreCheckedStrictly() {
        // The default dto passes, and its generation reaches the stored session.
        assertEquals(2, dto().pair(now).stored.generation)
        // Each candidate breaks one rule: an upper-case session id, generation 0, lower-case
        // bearer, a 95-character refresh token, access expiring exactly at now, user id 0, and a
        // blank email. Each must raise InvalidResponse.
        listOf(
            dto(sessionId = session.uppercase()), dto(generation = 0), dto(type = "bearer"), dto(refreshToken = "r".repeat(95)),
            dto(accessExpires = now), dto(user = AccountDto(0, "ana@example.com")), dto(user = AccountDto(1, " ")),
        ).forEach { candidate -> assertThrows(InvalidResponse::class.java) { candidate.pair(now) } }
    }

    @Test
    fun theSessionCodecRoundTripsAndRejectsBadRecords() {
        // A null username and a pending rotation id check that optional fields survive the round
        // trip.
        val record = DeviceRecord(session = StoredSession(session, 3, refresh, now, account.copy(username = null), UUID.randomUUID().toString()))
        val decoded = SessionCodec.decode(SessionCodec.encode(record))
        assertEquals(record.installationId, decoded.installationId)
        val stored = decoded.session!!
        assertEquals(listOf(session, 3, refresh, now, account.copy(username = null), record.session!!.pendingRotationId),
            listOf(stored.sessionId, stored.generation, stored.refreshToken, stored.refreshExpiresAt, stored.account, stored.pendingRotationId))
        val json = SessionCodec.encode(record)
        // Each edit breaks one rule: schema 2, a 95-character refresh token, an upper-case
        // installation id, and generation 0. Any exception counts as a rejection.
        listOf(
            json.replace("\"schema\":1", "\"schema\":2"), json.replace(refresh, "r".repeat(95)),
            json.replace(record.installationId, record.installationId.uppercase()), json.replace("\"generation\":3", "\"generation\":0"),
        ).forEach { bad -> assertThrows(Exception::class.java) { SessionCodec.decode(bad) } }
    }

    @Test
    fun payloadUnwrapsTheEnvelopeOrFails() {
        // The replies are served in order, one for each readVersion or version call below.
        val replies = ArrayDeque(listOf(
            Reply(429, """{"success":false,"code":"auth.rate_limited"}""", mapOf("Retry-After" to "-5")),
            Reply(429, "<html>", mapOf("Retry-After" to "Wed, 21 Oct 2026 07:28:00 GMT")),
            Reply(200, """{"success":true,"data":{"version":"2.0"}}"""),
            Reply(200, """{"success":true,"data":{}}"""),
            Reply(200, """{"success":true}"""),
        ))
        ScriptedServer { replies.removeFirst() }.use { server ->
            runBlocking {
                // The nested runBlocking is there because assertThrows takes a plain function, not
                // a suspending one.
                val limited = assertThrows(ApiFailure::class.java) { runBlocking { server.api.readVersion() } }
                assertEquals(listOf(429, "auth.rate_limited", 0), listOf(limited.status, limited.errorCode, limited.retryAfterSeconds))
                val unreadable = assertThrows(ApiFailure::class.java) { runBlocking { server.api.readVersion() } }
                assertEquals(listOf(null, null), listOf(unreadable.errorCode, unreadable.retryAfterSeconds))
                assertEquals("2.0", server.api.readVersion())
                // Data without a version, and then an envelope without data, must both raise
                // InvalidResponse; the last check calls payload() on version() directly.
                assertThrows(InvalidResponse::class.java) { runBlocking { server.api.readVersion() } }
                assertThrows(InvalidResponse::class.java) { runBlocking { server.api.version().payload() } }
            }
        }
    }
}
