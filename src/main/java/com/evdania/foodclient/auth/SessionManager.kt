/*
 * Keeps a device's stored session record and an in-memory access token in step, and publishes
 * sign-in status through a state flow. Public operations run on the IO dispatcher under one mutex,
 * so restore, login, account updates, logout and resets never interleave. Restore, login and
 * updateAccount go through operation, which turns failures into a SignedOut, Blocked or Offline
 * state instead of throwing. Other code calls authenticated to send bearer requests, which
 * refreshes when the cached token does not fit the stored session and once more after a 401. Each
 * accepted refresh must raise the stored generation by exactly one.
 */
package com.evdania.foodclient.auth

import java.io.IOException
import java.security.MessageDigest
import java.time.Clock
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Owns durable credentials and the transient access token. */
public class SessionManager(
    internal val api: AuthApi,
    private val store: CredentialStore,
    internal val deviceName: String,
    internal val clock: Clock = Clock.systemUTC(),
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * Mutex is not reentrant, so code already inside operation or authenticated must use the
     * private helpers, never another locked public method, or it suspends forever.
     */
    private val mutex = Mutex()
    internal val mutableState = MutableStateFlow(AuthState(Phase.Starting))
    public val state: StateFlow<AuthState> = mutableState.asStateFlow()
    /**
     * Held only in memory and used only while its sessionId matches the stored session; cleared on
     * storage failure, unexpected responses, logout and reset.
     */
    private var access: TokenPair? = null
    /**
     * Lets a retried login with the same credentials reuse its request key for a short window.
     */
    private var pendingLogin: PendingLogin? = null

    /** Startup load and single validated refresh. */
    public suspend fun restore(): Unit = operation {
        val record = read()
        // With no stored session there is nothing to refresh, so startup ends signed out.
        if (record.session == null) {
            mutableState.value = AuthState(Phase.SignedOut)
        } else {
            // No token is trusted from disk; restore always refreshes once before showing the
            // account.
            refresh(record)
            showAccount()
        }
    }

    public suspend fun login(email: String, password: String): Unit = operation {
        // Blank input is rejected locally, before the store or network is touched.
        if (email.isBlank() || password.isBlank()) {
            mutableState.value = AuthState(Phase.SignedOut, notice = Notice.InvalidInput)
            return@operation
        }
        val record = read()
        val normalized = email.trim().lowercase()
        // Hex SHA-256 of the normalized email, a NUL separator and the password, 64 characters
        // long, so the password itself is not kept; the separator keeps "ab"+"c" distinct from
        // "a"+"bc".
        val fingerprint = MessageDigest.getInstance("SHA-256")
            .digest((normalized + "\u0000" + password).toByteArray())
            .joinToString("") { "%02x".format(it) }
        var pending = pendingLogin
        // The key is reused only for the same fingerprint within 55 seconds: started at second 0,
        // a retry at second 54 reuses it, while at second 55 isAfter is false and a new key is
        // made.
        if (pending == null || pending.fingerprint != fingerprint ||
            !pending.started.plusSeconds(55).isAfter(clock.instant())
        ) {
            pending = PendingLogin(fingerprint, UUID.randomUUID().toString(), clock.instant())
            pendingLogin = pending
        }
        val pair = api.login(
            pending.key,
            LoginBody(normalized, password, record.installationId, deviceName),
        ).payload().pair(clock.instant())
        // A new login must start at generation 1, so later refreshes expect 2, 3 and so on.
        if (pair.stored.generation != 1) throw InvalidResponse()
        write(record.copy(session = pair.stored))
        access = pair
        // Cleared only after the session is saved; a failed attempt keeps the key for its retry.
        pendingLogin = null
        showAccount()
    }

    /** Runs one validated authenticated operation, refreshing once after 401. */
    internal suspend fun <T> authenticated(request: suspend (String) -> T): T =
        withContext(io) { mutex.withLock {
        val record = read()
        val stored = record.session ?: throw ApiFailure(401, "auth.unauthenticated", null)
        val current = access
        // The cached token counts only if it belongs to the stored session and has more than 10
        // seconds left; expiring exactly 10 seconds from now fails because isAfter is strict.
        val valid = current?.stored?.sessionId == stored.sessionId &&
            current?.accessExpiresAt?.isAfter(clock.instant().plusSeconds(10)) == true
        // Failures here are not mapped to state, because this method bypasses operation; they
        // reach the caller.
        if (!valid) refresh(record)
        try {
            request(bearer())
        } catch (failure: ApiFailure) {
            if (failure.status != 401) throw failure
            // The record is read again because the first refresh may have written a newer session;
            // a second 401 propagates.
            refresh(read())
            request(bearer())
        }
    } }

    public suspend fun updateAccount(): Unit = operation {
        val record = read()
        val stored = record.session ?: run {
            mutableState.value = AuthState(Phase.SignedOut)
            return@operation
        }
        val current = access
        val valid = current?.stored?.sessionId == stored.sessionId &&
            current?.accessExpiresAt?.isAfter(clock.instant().plusSeconds(10)) == true
        if (!valid) refresh(record)
        val account = try {
            api.account(bearer()).payload().account()
        } catch (failure: ApiFailure) {
            // An unverified account refused with auth.forbidden keeps being shown.
            if (failure.status == 403 && access?.stored?.account?.verified == false &&
                failure.errorCode == "auth.forbidden"
            ) {
                showAccount()
                return@operation
            }
            // Every other status goes to operation's mapping.
            if (failure.status != 401) throw failure
            refresh(read())
            api.account(bearer()).payload().account()
        }
        // After a refresh the account returned must still belong to the session's account.
        val currentPair = access ?: throw InvalidResponse()
        if (account.id != currentPair.stored.account.id) throw InvalidResponse()
        // Read fresh, since a refresh during this call may have replaced the earlier record.
        val latest = read()
        val updated = StoredSession(
            currentPair.stored.sessionId,
            currentPair.stored.generation,
            currentPair.stored.refreshToken,
            currentPair.stored.refreshExpiresAt,
            account,
            // Keeps the rotation id that a failed refresh stored, so the next refresh resends it.
            latest.session?.pendingRotationId,
        )
        write(latest.copy(session = updated))
        access = TokenPair(updated, currentPair.accessToken, currentPair.accessExpiresAt)
        showAccount()
    }

    /**
     * The local session is always cleared; remote only records whether the server accepted the
     * logout.
     */
    public suspend fun logout(all: Boolean = false): Unit = withContext(io) { mutex.withLock {
        val remote = try {
            val record = read()
            if (record.session == null) true else {
                val current = access
                // Unlike the other paths, this check has no 10-second margin and no sessionId
                // comparison.
                val valid = current?.accessExpiresAt?.isAfter(clock.instant()) == true
                if (!valid) refresh(record)
                val response = if (all) api.logoutAll(bearer()) else api.logout(bearer())
                response.checkedLogout()
                true
            }
        } catch (failure: CancellationException) {
            throw failure
        } catch (_: Exception) {
            false
        }
        // Clearing happens even when the remote call failed, and the notice then reports a
        // local-only logout.
        access = null
        pendingLogin = null
        try {
            write(read().copy(session = null))
            mutableState.value = AuthState(
                Phase.SignedOut,
                notice = if (remote) null else Notice.LocalLogoutOnly,
            )
        } catch (_: Exception) {
            mutableState.value = AuthState(Phase.Blocked, notice = Notice.StorageUnavailable)
        }
    } }

    /**
     * Wipes local credentials through the store without contacting the server.
     */
    public suspend fun resetLocalSession(): Unit = withContext(io) { mutex.withLock {
        access = null
        pendingLogin = null
        try {
            store.reset()
            mutableState.value = AuthState(Phase.SignedOut, notice = Notice.LocalLogoutOnly)
        } catch (_: Exception) {
            mutableState.value = AuthState(Phase.Blocked, notice = Notice.StorageUnavailable)
        }
    } }

    private suspend fun refresh(record: DeviceRecord) {
        val stored = record.session ?: throw ApiFailure(401, "auth.unauthenticated", null)
        if (!stored.refreshExpiresAt.isAfter(clock.instant())) {
            throw ApiFailure(401, "auth.refresh_expired", null)
        }
        // Before the request, durably retain the freshly generated id.
        val rotationId = stored.pendingRotationId ?: UUID.randomUUID().toString()
        // Only a newly generated id needs saving; an existing pending id is already on disk.
        if (stored.pendingRotationId == null) {
            write(record.copy(session = stored.withPending(rotationId)))
        }
        val pair = api.refresh(RefreshBody(stored.refreshToken, record.installationId, rotationId))
            .payload().pair(clock.instant())
        // The response must continue the same session for the same account; with stored generation
        // 3, only 4 is accepted.
        if (pair.stored.sessionId != stored.sessionId ||
            pair.stored.account.id != stored.account.id ||
            pair.stored.generation != stored.generation + 1
        ) throw InvalidResponse()
        write(record.copy(session = pair.stored))
        access = pair
    }

    /**
     * A missing token counts as an unexpected response rather than sending a blank header.
     */
    private fun bearer(): String = "Bearer ${access?.accessToken ?: throw InvalidResponse()}"

    internal fun showAccount() {
        val account = access?.stored?.account ?: throw InvalidResponse()
        mutableState.value = AuthState(Phase.SignedIn, account)
    }

    /**
     * Any store error becomes StoreFailure so operation can report storage as unavailable.
     */
    internal fun read(): DeviceRecord =
        try {
            store.read()
        } catch (_: Exception) {
            throw StoreFailure()
        }

    internal fun write(record: DeviceRecord) {
        try {
            store.write(record)
        } catch (_: Exception) {
            throw StoreFailure()
        }
    }

    /**
     * Catch order matters: cancellation is rethrown first, and StoreFailure is an IOException, so
     * it must be caught before the network branch.
     */
    private suspend fun operation(block: suspend () -> Unit) = withContext(io) { mutex.withLock {
        try {
            block()
        } catch (failure: CancellationException) {
            throw failure
        } catch (_: StoreFailure) {
            access = null
            mutableState.value = AuthState(Phase.Blocked, notice = Notice.StorageUnavailable)
        } catch (failure: ApiFailure) {
            // A 401 or one of these two 409 codes ends the session locally and wipes the stored
            // one.
            if (failure.status == 401 ||
                (failure.status == 409 && failure.errorCode in setOf(
                    "auth.refresh_superseded",
                    "auth.refresh_rotated",
                ))
            ) {
                access = null
                pendingLogin = null
                try {
                    write(read().copy(session = null))
                    mutableState.value = AuthState(
                        Phase.SignedOut,
                        notice = if (failure.errorCode == "auth.invalid_credentials") {
                            Notice.InvalidCredentials
                        } else Notice.SessionExpired,
                    )
                } catch (_: StoreFailure) {
                    mutableState.value = AuthState(Phase.Blocked, notice = Notice.StorageUnavailable)
                }
            } else if (failure.status == 403) {
                access = null
                mutableState.value = AuthState(
                    Phase.Blocked,
                    account = safeAccount(),
                    notice = if (failure.errorCode == "auth.account_suspended") {
                        Notice.AccountSuspended
                    } else Notice.SessionExpired,
                )
            } else if (failure.status == 422) {
                // Server-side validation errors leave the user signed out with an input notice.
                mutableState.value = AuthState(Phase.SignedOut, notice = Notice.InvalidInput)
            } else if (failure.status == 429) {
                // Rate limiting keeps the stored session and passes the server's retry delay on.
                mutableState.value = AuthState(
                    Phase.Offline,
                    account = safeAccount(),
                    notice = Notice.RateLimited,
                    retryAfterSeconds = failure.retryAfterSeconds,
                )
            } else {
                mutableState.value = AuthState(
                    Phase.Offline,
                    account = safeAccount(),
                    notice = Notice.ServerUnavailable,
                )
            }
        } catch (_: InvalidResponse) {
            access = null
            mutableState.value = AuthState(Phase.Offline, account = safeAccount(), notice = Notice.UnexpectedResponse)
        } catch (_: IOException) {
            // Network errors keep the cached token, so a later retry can reuse it.
            mutableState.value = AuthState(Phase.Offline, account = safeAccount(), notice = Notice.NetworkUnavailable)
        } catch (_: Exception) {
            access = null
            mutableState.value = AuthState(Phase.Offline, account = safeAccount(), notice = Notice.UnexpectedResponse)
        }
    } }

    /**
     * Reads the store directly and swallows errors, so building an error state never throws again.
     */
    private fun safeAccount(): Account? = try { store.read().session?.account } catch (_: Exception) { null }

    private class StoreFailure : IOException("Credential storage unavailable")

    /**
     * Login attempt identity: credential fingerprint, request key and start time for the 55-second
     * reuse window.
     */
    internal class PendingLogin(
        val fingerprint: String,
        val key: String,
        val started: Instant,
    )
}
