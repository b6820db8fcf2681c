package com.evdania.foodclient

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import com.evdania.foodclient.auth.Account
import com.evdania.foodclient.auth.AuthApiFactory
import com.evdania.foodclient.auth.AuthState
import com.evdania.foodclient.auth.LoginBody
import com.evdania.foodclient.auth.Phase
import com.evdania.foodclient.auth.SessionManager
import com.evdania.foodclient.auth.payload
import com.evdania.foodclient.auth.readVersion
import com.evdania.foodclient.storage.KeystoreCredentialStore
import com.evdania.foodclient.stubs.FoodHost
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class AccountTest {
    @get:Rule(order = 0)
    val host = FoodHost()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private val api by lazy { AuthApiFactory.create(BuildConfig.API_BASE_URL, true) }

    /** A session of the same account on another device: its access token. */
    private fun otherDevice(): String = runBlocking {
        api.login(UUID.randomUUID().toString(), LoginBody("ana@example.com", "correct horse 7", UUID.randomUUID().toString(), "other"))
            .payload().accessToken!!
    }

    private fun signedIn() {
        compose.signIn("ana@example.com", "correct horse 7")
        compose.await(text(R.string.signed_in))
    }

    @Test
    fun signsInWithTheVersionLineAndPasswordToggle() {
        compose.click(text(R.string.account_title))
        compose.await(text(R.string.api_version, "0.1.0"))
        compose.type(text(R.string.email), "ana@example.com")
        compose.onAllNodesWithText(text(R.string.sign_in)).onLast().assertIsNotEnabled()
        compose.type(text(R.string.password), "correct horse 7")
        compose.click(text(R.string.show_password))
        compose.await("correct horse 7")
        compose.click(text(R.string.hide_password))
        compose.onAllNodesWithText(text(R.string.sign_in)).onLast().assertIsEnabled().performClick()
        compose.await(text(R.string.signed_in))
        assertTrue(compose.shows("ana"))
        assertEquals("1.4.2", runBlocking { api.readVersion() })
    }

    @Test
    fun wrongPasswordsAreRefusedThenRateLimited() {
        compose.signIn("ana@example.com", "wrong")
        compose.idle()
        compose.await(text(R.string.invalid_credentials))
        // Each password is another attempt; the same one again would reuse the idempotency key.
        repeat(5) { attempt ->
            compose.type(text(R.string.password), "wrong $attempt")
            compose.onAllNodesWithText(text(R.string.sign_in)).onLast().performClick()
            compose.idle()
        }
        compose.await(text(R.string.rate_limited))
        compose.await("Try again in", substring = true)
    }

    @Test
    fun restoresTheStoredSessionOnANewStart() {
        signedIn()
        val context = compose.activity.applicationContext
        assertFalse(String(File(context.noBackupFilesDir, "credentials.bin").readBytes(), Charsets.ISO_8859_1).contains("ana@example.com"))
        val restarted = SessionManager(api, KeystoreCredentialStore(context), "restarted")
        runBlocking { restarted.restore() }
        assertEquals(AuthState(Phase.SignedIn, Account(1, "ana@example.com", "ana", true)), restarted.state.value)
    }

    @Test
    fun retriesWhileOffline() {
        signedIn()
        host.server.close()
        compose.click(text(R.string.update_account))
        compose.await(text(R.string.network_unavailable))
        host.server.open()
        compose.click(text(R.string.retry))
        compose.await(text(R.string.signed_in))
    }

    @Test
    fun updatingTheAccountRereadsItFromTheServer() {
        signedIn()
        runBlocking { api.logoutAll("Bearer ${otherDevice()}") }
        compose.click(text(R.string.update_account))
        compose.await(text(R.string.session_expired))
        compose.await(text(R.string.login_title))
    }

    @Test
    fun signsOut() {
        signedIn()
        compose.click(text(R.string.sign_out))
        compose.await(text(R.string.login_title))
        assertNull(KeystoreCredentialStore(compose.activity).read().session)
    }

    @Test
    fun signsOutOnAllDevicesAfterConfirming() {
        signedIn()
        val other = otherDevice()
        compose.click(text(R.string.sign_out_all))
        compose.await(text(R.string.sign_out_all_confirm))
        compose.onAllNodesWithText(text(R.string.sign_out_all)).onLast().performClick()
        compose.await(text(R.string.login_title))
        assertEquals(401, runBlocking { api.account("Bearer $other").code() })
    }

    @Test
    fun blockedStorageOffersRetryAndReset() {
        signedIn()
        File(compose.activity.noBackupFilesDir, "credentials.bin").writeBytes(ByteArray(64))
        compose.click(text(R.string.update_account))
        compose.await(text(R.string.storage_unavailable))
        compose.click(text(R.string.retry))
        compose.await(text(R.string.blocked_title))
        compose.click(text(R.string.reset_local))
        compose.await(text(R.string.reset_local_confirm))
        compose.onAllNodesWithText(text(R.string.reset_local)).onLast().performClick()
        compose.await(text(R.string.local_logout_only))
        compose.await(text(R.string.login_title))
    }
}
